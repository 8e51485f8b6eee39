/*
 * Sends a hand-written monitor history through LiveHeapSource.handleCommand and checks how
 * MonitorOwnerLoader assigns owners when a wait overlaps a change of owner. The returned
 * ProfilingData must be read by the test itself before getMonitorUsage shows the result.
 */
package com.zendeno.core.data;

import static org.junit.Assert.assertEquals;

import com.zendeno.core.comm.LiveHeapSource;
import com.zendeno.core.heap.MonitorEntry;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.util.VersionedDataInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MonitorOwnerLoaderTest {

    @Test
    public void aWaiterThatOutlastsTheOwnerIsSplitAtTheHandOver() throws IOException {
        // monitor 7 held by thread 1: thread 2 blocks 10..30, thread 3 blocks 20..40 and thread 4
        // is still blocked since 35 (5 us so far)
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        blocked(out, 10, 20, 2, 1);
        blocked(out, 20, 20, 3, 1);
        out.writeBoolean(false);
        // This wait comes after the first false, in the list of waits still in progress. Its
        // duration of 5 is the time blocked so far, not a final length.
        blocked(out, 35, 5, 4, 2);
        out.writeBoolean(false);
        out.writeInt(4);
        out.writeInt(2);

        LiveHeapSource connection = new LiveHeapSource("127.0.0.1", 1, 0, null, null, false);
        VersionedDataInput in = new VersionedDataInput(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 8);
        ProfilingData response = connection.handleCommand(CommandType.MONITOR_USAGE_HISTORY, in);
        response.read(in, 41);
        MonitorOwnerLoader usage = connection.getMonitorUsage();

        assertEquals(40, usage.getTimestamp());
        assertEquals(2, usage.getBlockedCount());
        // thread 2 owns the monitor from 30, thread 3 from 40
        assertEquals("10+20 by 1, 30+10 by 2, 40+live by 3", describe(usage.getMonitors()));
        List<MonitorEntry> finished = new ArrayList<>();
        usage.collectMonitors(finished, false);
        // With false, only finished spans are collected. The live entry drops out, and thread 3's
        // head appears as 20+10 by 1.
        assertEquals("10+20 by 1, 30+10 by 2, 20+10 by 1", describe(finished));
    }

    private static void blocked(DataOutputStream out, long time, int duration, long waiting, long owning) throws IOException {
        out.writeBoolean(true);
        out.writeByte(1); // BLOCKED
        out.writeLong(time);
        out.writeInt(7);
        out.writeLong(100); // class of the monitor
        out.writeInt(duration);
        out.writeLong(waiting);
        out.writeLong(owning);
        out.writeBoolean(false); // no waiting stack
        out.writeBoolean(false); // no owning stack
    }

    private static String describe(List<MonitorEntry> entries) {
        StringBuilder text = new StringBuilder();
        for (MonitorEntry entry : entries) {
            // A duration of Integer.MAX_VALUE marks a wait that has not ended, and it prints as
            // live.
            text.append(text.length() > 0 ? ", " : "").append(entry.getTime()).append('+')
                .append(entry.getDuration() == Integer.MAX_VALUE ? "live" : String.valueOf(entry.getDuration()))
                .append(" by ").append(entry.getOwningThreadId());
        }
        return text.toString();
    }
}
