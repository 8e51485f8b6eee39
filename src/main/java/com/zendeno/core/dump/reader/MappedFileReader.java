/*
 * Serves every read from a memory mapping of the whole file, and each getter delegates directly to
 * it. At construction it chooses a byte-swapping mapping when swapping is requested and the
 * platform is not big-endian. Closing the mapping is the only resource release.
 */
package com.zendeno.core.dump.reader;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.memory.ByteSwappedMemory;
import com.zendeno.core.memory.MappedMemory;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;

class MappedFileReader extends AbstractDataReader {
    private final MappedMemory mapping;

    MappedFileReader(File file, HeapAnalysisSession context, boolean swapBytes) throws IOException {
        super(file, context);
        this.length = file.length();
        // Swapping applies only when requested and the native order is not big-endian; on a
        // big-endian platform the plain mapping is used even when swapBytes is true.
        if (swapBytes && ByteOrder.nativeOrder() != ByteOrder.BIG_ENDIAN) {
            mapping = new ByteSwappedMemory(file, file.length(), false);
        } else {
            mapping = new MappedMemory(file, file.length(), false);
        }
    }

    @Override
    public char getChar(long address) {
        return mapping.getChar(address);
    }

    @Override
    public double getDouble(long address) {
        return mapping.getDouble(address);
    }

    @Override
    public float getFloat(long address) {
        return mapping.getFloat(address);
    }

    @Override
    public int getInt(long address) {
        return mapping.getInt(address);
    }

    @Override
    public long getLong(long address) {
        return mapping.getLong(address);
    }

    @Override
    public short getShort(long address) {
        return mapping.getShort(address);
    }

    @Override
    public byte getByte(long address) {
        return mapping.getByte(address);
    }

    /**
     * Bulk copies are synchronized, while the single-value getters are not.
     */
    @Override
    public synchronized void readAt(long address, byte[] bytes) {
        // Fills the given array by passing the same arguments to the mapping's putBytes.
        mapping.putBytes(address, bytes);
    }

    @Override
    public synchronized void readAt(long address, byte[] bytes, int off, int len) {
        mapping.putBytes(address, bytes, off, len);
    }
    @Override
    public void releaseResources() {
        // Closes the mapping before the base method runs, so flush can delete the file afterwards.
        mapping.close();
        super.releaseResources();
    }
}
