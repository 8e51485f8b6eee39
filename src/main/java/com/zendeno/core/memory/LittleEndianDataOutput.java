/*
 * DataOutput that writes multi-byte numbers low byte first over a DataOutputStream, to which
 * single-byte, byte-array, boolean, string-byte and UTF writes are passed through. create returns
 * it only on little-endian platforms and a plain big-endian DataOutputStream otherwise, so output
 * follows native byte order.
 */
package com.zendeno.core.memory;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class LittleEndianDataOutput extends FilterOutputStream implements DataOutput {
    private final DataOutputStream delegate;

    public static DataOutput create(OutputStream out) {
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? new DataOutputStream(out) : new LittleEndianDataOutput(out);
    }

    public LittleEndianDataOutput(OutputStream out) {
        super(new DataOutputStream(out));
        // Keeps the wrapped stream typed as DataOutputStream so its extra methods can be called;
        // this.out is that same object.
        delegate = (DataOutputStream) this.out;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        delegate.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException {
        delegate.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException {
        delegate.writeByte(v);
    }

    public void writeBytes(String s) throws IOException {
        delegate.writeBytes(s);
    }

    public void writeChar(int v) throws IOException {
        // Chars are written as two little-endian bytes, like shorts, and writeChars does this for
        // each char.
        writeShort(v);
    }

    public void writeChars(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeInt(int v) throws IOException {
        delegate.write(0xFF & v);
        delegate.write(0xFF & (v >> 8));
        delegate.write(0xFF & (v >> 16));
        delegate.write(0xFF & (v >> 24));
    }

    private byte[] buffer = new byte[8];

    public void writeLong(long v) throws IOException {
        // Reversal then filling from index 7 down puts the lowest byte of v in buffer[0]:
        // 0x0102030405060708 writes 08 07 06 05 04 03 02 01. The buffer field is reused by every
        // call.
        long tmp = Long.reverseBytes(v);
        for (int i=7; i>=0; i--) {
            buffer[i] = (byte)(tmp & 0xFF);
            tmp >>= 8;
        }
        write(buffer, 0, 8);
    }

    public void writeShort(int v) throws IOException {
        out.write(0xFF & v);
        out.write(0xFF & (v >> 8));
    }

    public void writeUTF(String s) throws IOException {
        // DataOutputStream writes the UTF length prefix big-endian regardless.
        delegate.writeUTF(s);
    }
}
