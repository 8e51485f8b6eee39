/*
 * Reads a mapped file with each multi-byte value byte-reversed from what MappedMemory returns,
 * while int and long writes are refused.
 */
package com.zendeno.core.memory;

import java.io.File;
import java.io.IOException;

public class ByteSwappedMemory extends MappedMemory {
    public ByteSwappedMemory(File file, long size, boolean readOnly) throws IOException {
        super(file, size, readOnly);
    }

    @Override
    public int getInt(long offset) {
        return Integer.reverseBytes(super.getInt(offset));
    }

    @Override
    public long getLong(long offset) {
        return Long.reverseBytes(super.getLong(offset));
    }

    @Override
    public short getShort(long offset) {
        return Short.reverseBytes(super.getShort(offset));
    }

    @Override
    public char getChar(long offset) {
        // Goes through the overridden getShort, so the char is already swapped; getDouble and
        // getFloat likewise build on the swapped getLong and getInt bits.
        return (char) getShort(offset);
    }

    @Override
    public double getDouble(long offset) {
        return Double.longBitsToDouble(getLong(offset));
    }

    @Override
    public float getFloat(long offset) {
        return Float.intBitsToFloat(getInt(offset));
    }

    @Override
    public void putInt(long offset, int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putLong(long offset, long value) {
        throw new UnsupportedOperationException();
    }
}
