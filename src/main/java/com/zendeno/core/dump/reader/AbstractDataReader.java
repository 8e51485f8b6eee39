/*
 * Gives random and sequential access to primitive values in a dump file. Subclasses implement the
 * getters that read by address. The sequential read methods here call those getters at a shared
 * position cursor and then move the cursor forward by the value's width. The two static open
 * methods pick the implementation: a memory mapping of the whole file, or a buffered view of a
 * byte range of it. Pointer reads depend on setPointerSize having been given 4 or 8. flush
 * releases the subclass's resources and then deletes the file.
 */
package com.zendeno.core.dump.reader;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.util.Disposable;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public abstract class AbstractDataReader implements DataReader, Disposable {

    private final File file;
    private final HeapAnalysisSession context;
    /**
     * Starts at 0, so readPointer and readPointerAt throw until setPointerSize stores 4 or 8.
     */
    private int pointerSize;

    /**
     * Set by subclass constructors: the whole file size when mapped, end minus offset when
     * buffered.
     */
    protected long length;
    /**
     * Cursor shared by every sequential read; it is an address in the same space the getters use.
     */
    protected long position = 0;

    /**
     * Maps the entire file; swapBytes selects byte-swapped access as decided in MappedFileReader.
     */
    public static AbstractDataReader open(File file, HeapAnalysisSession context, boolean swapBytes) throws IOException {
        return new MappedFileReader(file, context, swapBytes);
    }

    /**
     * Reads only the bytes from offset up to end, and address 0 of the reader corresponds to file
     * byte offset.
     */
    public static AbstractDataReader open(File file, long offset, long end, HeapAnalysisSession context) throws IOException {
        return new BufferedFileReader(file, offset, end, context);
    }

    public abstract char getChar(long address);

    public abstract double getDouble(long address);

    public abstract float getFloat(long address);

    public abstract int getInt(long address);

    public abstract long getLong(long address);

    public abstract short getShort(long address);

    public abstract byte getByte(long address);

    public abstract void readAt(long address, byte[] bytes);

    public abstract void readAt(long address, byte[] bytes, int off, int len);

    protected AbstractDataReader(File file, HeapAnalysisSession context) {
        this.file = file;
        this.context = context;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long newPosition) {
        position = newPosition;
    }

    /**
     * Each sequential read below fetches the value at position first and advances only after the
     * getter returns, so a getter that throws leaves the cursor unchanged.
     */
    @Override
    public char readChar() {
        char value = getChar(position);
        position += 2;
        return value;
    }

    @Override
    public double readDouble() {
        double value = getDouble(position);
        position += 8;
        return value;
    }

    @Override
    public float readFloat() {
        float value = getFloat(position);
        position += 4;
        return value;
    }

    @Override
    public int readInt() {
        int value = getInt(position);
        position += 4;
        return value;
    }

    @Override
    public long readLong() {
        long value = getLong(position);
        position += 8;
        return value;
    }

    @Override
    public short readShort() {
        short value = getShort(position);
        position += 2;
        return value;
    }

    @Override
    public byte readByte() {
        // Post-increment reads at the old position and then advances by one.
        return getByte(position++);
    }

    @Override
    public void readFully(byte[] bytes) {
        readAt(position, bytes);
        position += bytes.length;
    }

    @Override
    public void readFully(byte[] bytes, int off, int len) {
        readAt(position, bytes, off, len);
        position += len;
    }

    public File getFile() {
        return file;
    }

    /**
     * A 4-byte pointer comes from a signed int and is sign-extended, so stored bytes FF FF FF FF
     * yield -1 rather than 4294967295.
     */
    public long readPointerAt(long address) {
        if (pointerSize == 4) {
            return getInt(address);
        }
        else if (pointerSize == 8) {
            return getLong(address);
        }
        else {
            throw new IllegalArgumentException("unknown pointer size " + pointerSize);
        }
    }

    @Override
    public long readPointer() throws IOException {
        if (pointerSize == 4) {
            return readInt();
        }
        else if (pointerSize == 8) {
            return readLong();
        }
        else {
            throw new IllegalArgumentException("unknown pointer size " + pointerSize);
        }
    }

    @Override
    public long readPointer(int size) {
        if (size == 4) {
            return readInt();
        }
        else if (size == 8) {
            return readLong();
        }
        else {
            throw new IllegalArgumentException("unknown pointer size " + size);
        }
    }

    public int computePointerSize() {
        // Example: a length of 1,000,000,000 gives 4 and 3,000,000,000 gives 8, because the cut is
        // Integer.MAX_VALUE (2147483647).
        return length < Integer.MAX_VALUE ? 4 : 8;
    }

    /**
     * Same rule applied to file.length(), usable before any reader is opened.
     */
    public static int pointerSizeOf(File file) {
        return file.length() < Integer.MAX_VALUE ? 4 : 8;
    }

    @Override
    public int getPointerSize() {
        return pointerSize;
    }

    public long getLength() {
        return length;
    }

    public void setPointerSize(int size) {
        pointerSize = size;
    }

    /**
     * Only a byte equal to 1 counts as set, so 2 or -1 read as false.
     */
    public boolean isSetAt(long address) {
        return getByte(address) == 1;
    }

    @Override
    public boolean readBoolean() {
        return readByte() == 1;
    }

    @Override
    public int skipBytes(int count) throws IOException {
        // Moves the cursor without checking the end of data and always reports the full count as
        // skipped.
        position += count;
        return count;
    }

    public void skipPosition(long count) throws IOException {
        position += count;
    }

    @Override
    public int readUnsignedByte() throws IOException {
        byte value = readByte();
        // Maps the signed range back to 0..255; for example -1 becomes 255.
        if (value < 0) return 256 + value;
        return value;
    }

    @Override
    public int readUnsignedShort() throws IOException {
        // Big-endian: bytes 0x01 then 0x02 give 258.
        return (readUnsignedByte() << 8) + (readUnsignedByte());
    }

    @Override
    public String readLine() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readUTF() throws IOException {
        // DataInputStream.readUTF reads an unsigned 2-byte length and then that many bytes of
        // modified UTF-8 through this reader's methods, so the cursor advances past the whole
        // string.
        return DataInputStream.readUTF(this);
    }

    @Override
    public void flush() {
        // Resources are released before the delete so an open handle or mapping does not block it;
        // if delete fails, deletion is deferred to JVM exit and errors are ignored.
        releaseResources();
        if (!file.delete()) {
            try {
                file.deleteOnExit();
            } catch (Exception exc) {
                // ignore
            }
        }
    }

    /**
     * Called before this reader is removed from memory, eg
     * when deleting the underlying file. Implementations
     * don't need to delete the underlying file.
     */
    public void releaseResources() {
    }

    /**
     * True by default; the buffered reader overrides this with false.
     */
    public boolean isDeletable() {
        return true;
    }

    public HeapAnalysisSession getContext() {
        return context;
    }
}
