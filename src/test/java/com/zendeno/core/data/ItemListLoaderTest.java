/*
 * Feeds ItemListLoader a hand-written stream holding one item with no samples. It checks that the
 * item is still kept, with its timestamp and zero statistics.
 */
package com.zendeno.core.data;

import static org.junit.Assert.assertEquals;

import com.zendeno.core.heap.ThreadStateStats;
import com.zendeno.core.recording.SequenceSource;
import com.zendeno.core.util.VersionedDataInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ItemListLoaderTest {

    @Test
    public void anItemWithoutSamplesIsKeptWithZeroStatistics() throws IOException {
        // one item at time 5 with a sample count of 0, so nothing else follows it
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A true before each item and a false after the last one delimit the item list.
        out.writeBoolean(true);
        out.writeLong(5);
        out.writeInt(0);
        out.writeBoolean(false);

        ItemListLoader loader = new ItemListLoader();
        loader.read(new VersionedDataInput(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 8), 41);

        assertEquals(1, loader.getItems().size());
        ThreadStateStats item = loader.getItems().get(0);
        assertEquals(5, item.getTimestamp());
        // With no samples at all, both the average over ALL and the median over RUNNING must come
        // out as 0.
        assertEquals(0, item.getAverage(SequenceSource.ALL));
        assertEquals(0, item.getMedian(SequenceSource.RUNNING));
    }
}
