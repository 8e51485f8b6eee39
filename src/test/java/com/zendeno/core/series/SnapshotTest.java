/*
 * Fills a Snapshot with telemetry samples, one probe's marker telemetry and a monitor history. It
 * writes the Snapshot to bytes, reads them into a fresh Snapshot and compares the two.
 * readSnapshot maps stored ids through a LongLongMap. seal builds the feeds that the loop then
 * fills. Two more tests check that copyFrom keeps its own samples, and that scaleValue returns the
 * value unchanged for large factors.
 */
package com.zendeno.core.series;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.LiveHeapSource;
import com.zendeno.core.heap.MonitorEntry;
import com.zendeno.core.telemetry.AbstractTelemetry;
import com.zendeno.core.telemetry.MultiProbeTelemetry;
import com.zendeno.core.util.VersionedDataInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SnapshotTest {

    @Test
    public void aSnapshotWrittenAndReadBackIsEqual() throws IOException {
        Snapshot snapshot = new Snapshot(null, null);
        snapshot.seal(); // builds the telemetry feeds
        snapshot.setDescription("<?xml version=\"1.0\"?><snapshot/>");
        snapshot.setFlags(5);
        snapshot.setPaused(true);
        for (AbstractTelemetry feed : snapshot.getFeeds())
            feed.seriesFor(feed.getPrimaryItem()).addSamples(new int[] {3, 8, 6}, new int[] {1, 2, 3});
        MultiProbeTelemetry statements = new MultiProbeTelemetry(Collections.singletonList(
                new ProbeTelemetry(ProbeTelemetry.TYPE_FIRST, 0, "Statements", Unit.PLAIN, 1f, "", true)), false, null);
        statements.seriesFor(statements.getPrimaryItem()).addSamples(new int[] {4, 2}, new int[] {1, 2});
        snapshot.getOrCreateProbeData("builtin.JdbcProbe", new FrontendProbeMetaData()).getMarkers().add(statements);
        // monitor 7 held by thread 1: thread 2 blocked 10..30 (at frame 55), thread 3 20..40
        ByteArrayOutputStream history = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(history);
        blocked(out, 10, 20, 2, 55);
        blocked(out, 20, 20, 3, 0);
        out.writeBoolean(false);
        out.writeBoolean(false); // no live entries
        out.writeInt(2);
        out.writeInt(2);
        // Owners are worked out while reading. Thread 2 gives 10+20 by 1, and thread 3's wait
        // splits at 30 into 20+10 by 1 and 30+10 by 2, so 3 entries are saved.
        snapshot.getStats().read(new VersionedDataInput(new DataInputStream(new ByteArrayInputStream(history.toByteArray())), 8), 41);

        Snapshot copy = new Snapshot(null, null);
        LiveHeapSource connection = new LiveHeapSource("127.0.0.1", 1, 0, null, null, false);
        LongLongMap ids = new LongLongMap();
        for (long id : new long[] {1, 2, 3, 55, 100})
            ids.put(id, id);
        copy.readSnapshot(new DataInputStream(new ByteArrayInputStream(write(snapshot))), 41, ids, connection);

        assertEquals(snapshot.getDescription(), copy.getDescription());
        assertEquals(5, copy.getFlags());
        assertTrue(copy.isPaused());
        assertEquals(snapshot.getFeeds().length, copy.getFeeds().length);
        for (AbstractTelemetry feedCopy : copy.getFeeds()) {
            ProbeSeries series = feedCopy.seriesFor(feedCopy.getPrimaryItem());
            // 8 is the largest of {3, 8, 6}.
            assertEquals(8, series.getPeak());
            // Storage arrays can be longer than the sample count, so only the first getSize
            // entries are compared.
            assertArrayEquals(new int[] {3, 8, 6}, Arrays.copyOf(series.getStorage().getTimes(), series.getStorage().getSize()));
            assertArrayEquals(new int[] {1, 2, 3}, Arrays.copyOf(series.getStorage().getValues(), series.getStorage().getSize()));
        }
        // Passes null metadata, relying on the probe data already read from the stream.
        MultiProbeTelemetry statementsCopy = copy.getOrCreateProbeData("builtin.JdbcProbe", null).getMarkers().get(0);
        assertEquals("Statements", statementsCopy.getProbes().get(0).getName());
        ProbeSeries probeSeries = statementsCopy.seriesFor(statementsCopy.getPrimaryItem());
        assertArrayEquals(new int[] {4, 2}, Arrays.copyOf(probeSeries.getStorage().getTimes(), probeSeries.getStorage().getSize()));
        // the owners worked out before saving (thread 3 split at 30) come back as they were
        List<MonitorEntry> monitors = new ArrayList<>(), monitorsCopy = new ArrayList<>();
        snapshot.getStats().collectMonitors(monitors, true);
        copy.getStats().collectMonitors(monitorsCopy, true);
        assertEquals(3, monitors.size());
        // Entries are compared through their toString texts, in order.
        assertEquals(monitors.toString(), monitorsCopy.toString());
        // The first entry is thread 2's wait, the one written with frame 55.
        assertArrayEquals(new long[] {55}, monitorsCopy.get(0).getWaitingStackTrace());
    }

    @Test
    public void aCopiedSeriesKeepsItsSamplesWhenTheSourceGrows() throws IOException {
        Snapshot snapshot = new Snapshot(null, null);
        snapshot.seal();
        AbstractTelemetry[] feeds = snapshot.getFeeds();
        ProbeSeries source = feeds[0].seriesFor(feeds[0].getPrimaryItem());
        ProbeSeries copy = feeds[1].seriesFor(feeds[1].getPrimaryItem());
        source.addSamples(new int[] {1, 2}, new int[] {5, 6});
        copy.copyFrom(source);
        source.addPoint(3, 7);
        // The copy keeps 2 samples after source gains a third, so the two must not share storage.
        assertEquals(2, copy.getStorage().getSize());
    }

    @Test
    public void scaledValuesDoNotOverflow() {
        // 3 × 1000000000 is above the int maximum of 2147483647. The test expects the value back
        // unchanged for both units.
        assertEquals(3, series(Unit.BYTES).scaleValue(3, 1000000000));
        assertEquals(3000, series(Unit.MICROSECONDS).scaleValue(3000, 1000000));
    }

    private static DataSeries series(final Unit unit) {
        // A DataSeries whose only change is the unit it reports.
        return new DataSeries(null) {
            @Override
            public Unit getUnit() {
                return unit;
            }
        };
    }

    private static void blocked(DataOutputStream out, long time, int duration, long waiting, long frame) throws IOException {
        out.writeBoolean(true);
        out.writeByte(1); // BLOCKED
        out.writeLong(time);
        out.writeInt(7);
        out.writeLong(100);
        out.writeInt(duration);
        out.writeLong(waiting);
        // Every wait in this test has owner thread 1.
        out.writeLong(1);
        // A stack is a run of true-plus-frame-id pairs closed by false. A frame of 0 here means an
        // empty waiting stack.
        if (frame != 0) {
            out.writeBoolean(true);
            out.writeLong(frame);
        }
        out.writeBoolean(false); // end of the waiting stack
        out.writeBoolean(false); // no owning stack
    }

    private static byte[] write(Snapshot snapshot) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        snapshot.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
