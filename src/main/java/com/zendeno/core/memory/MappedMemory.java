/*
 * Gives bounds-checked access to a memory-mapped file through its native base address, with every
 * offset checked against the size given to the constructor. Reads and writes go straight to
 * NativeMemory at address plus offset, in native byte order. close releases the mapping, and
 * finalize calls it as well.
 */
package com.zendeno.core.memory;

import com.zendeno.core.nativearray.StoreFacade;
import com.zendeno.core.util.MappedFiles;

import java.io.File;
import java.io.IOException;

public class MappedMemory implements AutoCloseable {
    /**
     * Offset of the first element inside a byte[], needed when Unsafe copies address array
     * contents.
     */
    private static final int byteArrayOffset = NativeMemory.arrayBaseOffset(byte[].class);
    private final long address;

    private final long size;
    private final MappedFiles.Mapping mapping;

    public MappedMemory(File file, long size, boolean readOnly) throws IOException {
        this.size = size;
        // A null mapping means the map failed and turns into an IOException here.
        mapping = MappedFiles.map(file, readOnly);
        if (mapping == null) {
            throw new IOException("could not map " + file);
        }

        address = mapping.getAddress();
    }

    public int getInt(long pos) {
        checkRange(pos, 4);
        return NativeMemory.getInt(pos + address);
    }

    private void checkRange(long pos, int length) {
        if (pos < 0L) {
            throw new IndexOutOfBoundsException("pos: " + pos);
        }
        // The range must end at or before size: with size 16, getLong(8) passes and getLong(9)
        // throws since 17 > 16.
        if (pos + length > size) {
            throw new IndexOutOfBoundsException(pos + length + " > " + size);
        }
    }

    public long getLong(long pos) {
        checkRange(pos, 8);
        return NativeMemory.getLong(pos + address);
    }

    public void putInt(long pos, int value) {
        checkRange(pos, 4);
        NativeMemory.putInt(pos + address, value);
    }

    public void putLong(long pos, long value) {
        checkRange(pos, 8);
        NativeMemory.putLong(pos + address, value);
    }

    public void putBytes(long pos, byte[] data) {
        checkRange(pos, data.length);
        NativeMemory.copyMemory(null, pos + address, data, byteArrayOffset, data.length);
    }

    public void putBytes(long pos, byte[] data, int offset, int length) {
        // Array bounds are checked before the target range; a zero or negative length skips the
        // copy and range check entirely.
        if (offset + length > data.length) {
            throw new IllegalArgumentException("offset + length > data.length: " + offset + ", " + length + ", " + data.length);
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset: " + offset);
        }
        if (length > 0) {
            checkRange(pos, length);
            NativeMemory.copyMemory(null, pos + address, data, byteArrayOffset + offset, length);
        }
    }

    public void getBytes(long pos, byte[] data) {
        checkRange(pos, data.length);
        NativeMemory.copyMemory(data, byteArrayOffset, null, pos + address, data.length);
    }

    @Override
    public synchronized void close() {
        mapping.close();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    public char getChar(long pos) {
        checkRange(pos, 2);
        return NativeMemory.getChar(pos + address);
    }

    public double getDouble(long pos) {
        checkRange(pos, 8);
        return NativeMemory.getDouble(pos + address);
    }

    public float getFloat(long pos) {
        checkRange(pos, 4);
        return NativeMemory.getFloat(pos + address);
    }

    public short getShort(long pos) {
        checkRange(pos, 2);
        return NativeMemory.getShort(pos + address);
    }

    public byte getByte(long pos) {
        checkRange(pos, 1);
        return NativeMemory.getByte(pos + address);
    }

    public void clear() {
        // Zeroes the whole mapped range of size bytes.
        NativeMemory.setMemory(address, size, (byte) 0);
    }

    public void save(File file) throws IOException {
        StoreFacade.save(file, address, size);
    }
}
