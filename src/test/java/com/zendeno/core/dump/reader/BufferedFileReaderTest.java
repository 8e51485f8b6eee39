/*
 * Opens two readers on one 200000-byte temporary file and checks that a full forward scan through
 * one leaves the other reading correct bytes.
 */
package com.zendeno.core.dump.reader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class BufferedFileReaderTest {

    @Test
    public void scanByOneReaderLeavesOtherReaderIntact() throws Exception {
        File file = File.createTempFile("window", ".dat");
        file.deleteOnExit();
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        AbstractDataReader small = AbstractDataReader.open(file, 0, file.length(), null);
        AbstractDataReader scanning = AbstractDataReader.open(file, 0, file.length(), null);
        try {
            assertEquals(data[0], small.getByte(0));
            // A forward scan grows the scanning reader's block towards 128k.
            for (int i = 0; i + 4 <= data.length; i += 4)
                scanning.getInt(i);
            // The scan ended at offset 199996, the last one with 4 bytes left.
            assertEquals(data[1000], small.getByte(1000));
        } finally {
            small.releaseResources();
            scanning.releaseResources();
        }
    }
}
