/*
 * Reads a byte range of a file through one cached block held in memory. On a miss, seekBlock
 * aligns the address down to 128 bytes, lets adjustBlockSize pick the buffer size, and refills the
 * buffer from the file. Forward reads that land just past the previous block double the buffer, up
 * to 128 KB, and any other jump resets it to 128 bytes. All getters are synchronized because they
 * share the buffer and the file handle, and they decode big-endian.
 */
package com.zendeno.core.dump.reader;

import com.zendeno.core.decode.HeapAnalysisSession;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class BufferedFileReader extends AbstractDataReader {

    /**
     * Every file access goes through this handle, and its positions are relative to the
     * constructor's offset.
     */
    RandomAccessFile file3;

    private static final int MAX_BLOCK_BITS = 17; // 128k
    private static final int DEFAULT_BLOCK_BITS = 7; // 128 bytes
    /**
     * Alignment always uses this default 128-byte unit, even after the buffer has grown.
     */
    private static final int BLOCK_SIZE = 1 << DEFAULT_BLOCK_BITS;
    private static final int BLOCK_MASK = BLOCK_SIZE - 1;

    /**
     * The file is read into the buffer with 8 bytes beyond the block, so a value of up to 8 bytes
     * that starts near the block's end is decoded without a second read.
     */
    private static final int BUFFER_PADDING = 8;

    /**
     * Per instance, so the block size always matches the buffer this instance allocates from it.
     */
    private int blockBits;
    private int blockSize;
    private byte[] buffer;
    private long bufferStart;


    BufferedFileReader(File file, long offset, long end, HeapAnalysisSession context) throws IOException {
        super(file, context);
        file3 = offset > 0 ? new OffsetRandomAccessFile(file, offset, "r") : new RandomAccessFile(file, "r");
        length = end - offset;
        // No address can match Long.MAX_VALUE with a zero blockSize, so the first seekBlock misses
        // and resets block bits, which allocates the buffer.
        bufferStart = Long.MAX_VALUE;
    }

    @Override
    public synchronized char getChar(long address) {
        int index = seekBlock(address);

        return (char) (((buffer[index++] & 0xff) << 8) + ((buffer[index] & 0xff) << 0));
    }

    @Override
    public synchronized double getDouble(long address) {
        return Double.longBitsToDouble(getLong(address));
    }

    @Override
    public synchronized float getFloat(long address) {
        return Float.intBitsToFloat(getInt(address));
    }

    @Override
    public synchronized int getInt(long address) {
        int index = seekBlock(address);

        return ((buffer[index++] & 0xff) << 24) + ((buffer[index++] & 0xff) << 16) + ((buffer[index++] & 0xff) << 8) + ((buffer[index] & 0xff) << 0);
    }

    @Override
    public synchronized long getLong(long address) {
        // The high int comes first; the low int is masked so its sign bit does not spill into the
        // upper half.
        return (((long) getInt(address)) << 32) + (getInt(address + 4) & 0xFFFFFFFFL);
    }

    @Override
    public synchronized short getShort(long address) {
        int index = seekBlock(address);

        return (short) (((buffer[index++] & 0xff) << 8) + ((buffer[index] & 0xff) << 0));
    }

    @Override
    public synchronized byte getByte(long address) {
        int index = seekBlock(address);
        return buffer[index];
    }

    @Override
    public synchronized void readAt(long address, byte[] bytes) {
        readAt(address, bytes, 0, bytes.length);
    }

    @Override
    public synchronized void readAt(long address, byte[] bytes, int off, int len) {
        int index = seekBlock(address);
        // Copies from the buffer when the range fits inside it, padding included; otherwise it
        // reads straight from the file, and an I/O error is only printed.
        if (index + len < buffer.length) {
            System.arraycopy(buffer, index, bytes, off, len);
        } else {
            try {
                file3.seek(address);
                file3.readFully(bytes, off, len);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void adjustBlockSize(long address) {
        // This runs before bufferStart moves, so it compares the new block with the previous one.
        // For example, a 128-byte buffer at 0 followed by a block at 128 grows to 256 bytes, while
        // a jump to 4096 resets it to 128.
        if (address > bufferStart && address < bufferStart + 2 * blockSize) {
            if (blockBits < MAX_BLOCK_BITS) {
                setBlockBits(blockBits + 1);
            }
        } else {
            setBlockBits(DEFAULT_BLOCK_BITS);
        }
    }

    private void setBlockBits(int bits) {
        blockBits = bits;
        blockSize = 1 << blockBits;
        // Each call allocates a new array, including a reset to the size already in use.
        buffer = new byte[blockSize + BUFFER_PADDING];
    }

    private int seekBlock(long address) {
        // A hit returns the index inside the buffer without touching the file.
        if (address >= bufferStart && address < bufferStart + blockSize) {
            return (int) (address - bufferStart);
        }

        // Aligns down to 128 bytes: address 300 gives blockStart 256.
        long blockStart = address & ~BLOCK_MASK;

        adjustBlockSize(blockStart);

        try {
            // Reads the whole buffer, padding included.
            file3.seek(blockStart);
            file3.readFully(buffer);
        } catch (EOFException e) {
            // pass, incomplete block
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Set even after a short read, so a final partial block is still treated as cached.
        bufferStart = blockStart;
        return (int) (address - bufferStart);
    }

    @Override
    public void releaseResources() {
        try {
            file3.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isDeletable() {
        // The file stays in place when this reader is flushed.
        return false;
    }
}
