package com.zendeno.core.series;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.core.comm.LiveHeapSource;
import com.zendeno.core.telemetry.AbstractTelemetry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class SnapshotTest {

    @Test
    public void aSnapshotWrittenAndReadBackIsEqual() throws IOException {
        Snapshot snapshot = new Snapshot(null, null);
        snapshot.seal(); // builds the telemetry feeds
        snapshot.setDescription("<?xml version=\"1.0\"?><snapshot/>");
        snapshot.setFlags(5);
        snapshot.setPaused(true);
        AbstractTelemetry heap = snapshot.getFeeds()[0];
        heap.seriesFor(heap.getPrimaryItem()).addSamples(new int[] {3, 8, 6}, new int[] {1, 2, 3});

        Snapshot copy = new Snapshot(null, null);
        LiveHeapSource connection = new LiveHeapSource("127.0.0.1", 1, 0, null, null, false);
        copy.readSnapshot(new DataInputStream(new ByteArrayInputStream(write(snapshot))), 41, new LongLongMap(), connection);

        assertEquals(snapshot.getDescription(), copy.getDescription());
        assertEquals(5, copy.getFlags());
        assertTrue(copy.isPaused());
        assertEquals(snapshot.getFeeds().length, copy.getFeeds().length);
        AbstractTelemetry heapCopy = copy.getFeeds()[0];
        ProbeSeries series = heapCopy.seriesFor(heapCopy.getPrimaryItem());
        assertEquals(8, series.getPeak());
        assertArrayEquals(new int[] {3, 8, 6}, Arrays.copyOf(series.getStorage().getTimes(), series.getStorage().getSize()));
        assertArrayEquals(new int[] {1, 2, 3}, Arrays.copyOf(series.getStorage().getValues(), series.getStorage().getSize()));
    }

    private static byte[] write(Snapshot snapshot) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        snapshot.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
