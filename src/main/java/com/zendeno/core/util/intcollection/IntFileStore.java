/*
 * Manages one file made of equal-size blocks of blockLength ints, shared by many int collections
 * that each form a linked chain of blocks. Block ids come from a counter, and block n sits at byte
 * offset n × blockLength × 4. The writing path is create, then createCollection and add, then
 * finish. finish flushes every collection, appends blockLength as a trailing int and reopens the
 * file read-only. open reads that trailing int back, so a finished file tells its own block
 * length. Each collection's start and size live outside the file, written by
 * FileIntCollection.writeTo and read by readCollection.
 */
package com.zendeno.core.util.intcollection;

import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.memory.NativeMemory;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.io.IOWrapperException;

import java.io.DataInput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class IntFileStore implements AutoCloseable
{
    /**
     * Base offsets let NativeMemory.copyMemory move a block as raw memory between an int array and
     * the byte buffer.
     */
    private static final int BYTE_ARRAY_OFFSET = NativeMemory.arrayBaseOffset(byte[].class);
    private static final int INT_ARRAY_OFFSET = NativeMemory.arrayBaseOffset(int[].class);

    /**
     * Ints per block, read from a system property and 512 if unset; the last int of each block is
     * the link.
     */
    public static final int DEFAULT_BLOCK_SIZE = Integer.getInteger("zendeno.fileCollectionBlockSize", 512);
    public static final int INT_SIZE = 4;

    private final File file;
    private final boolean offHeap;
    private RandomAccessFile randomAccessFile;
    /**
     * Next unused block id; ids are handed out in increasing order, both for new collections and
     * for each overflow block.
     */
    private int blockCounter = 0;
    private final int blockLength;
    /**
     * One buffer of blockLength × 4 bytes is reused by every block read and write, so those calls
     * must not overlap; SynchronizedIntFileStore serialises them.
     */
    private final byte[] buffer;
    private boolean deleteOnClose;
    private boolean finished;
    /**
     * Every collection made or read here is kept so that finish can flush them all and close can
     * release their buffers.
     */
    private final List<FileIntCollection> collections = new ArrayList<FileIntCollection>();

    public static IntFileStore create(File file, int blockLength, boolean offHeap) throws FileNotFoundException
    {
        // Any existing file is removed, ignoring the result, so the store starts empty.
        file.delete();
        return new IntFileStore(file, blockLength, offHeap);
    }

    public static IntFileStore createTemp() throws IOException
    {
        // Temporary stores use the default block length and on-heap collections, and the file is
        // deleted when the store is closed.
        File file = File.createTempFile("jco", ".dat", FileContentReader.getTempDirectory());
        return new IntFileStore(file, DEFAULT_BLOCK_SIZE, false).setDeleteOnClose(true);
    }

    public static IntFileStore createSynchronized(File file, int blockLength, boolean offHeap)
            throws FileNotFoundException
    {
        file.delete();
        return new SynchronizedIntFileStore(file, blockLength, offHeap);
    }

    public static IntFileStore open(File file) throws IOException
    {
        return new IntFileStore(file);
    }

    public static IntFileStore openSynchronized(File file) throws IOException
    {
        return new SynchronizedIntFileStore(file);
    }

    protected IntFileStore(File file, int blockLength, boolean offHeap) throws FileNotFoundException
    {
        this.file = file;
        this.offHeap = offHeap;
        this.blockLength = blockLength;
        buffer = new byte[blockLength * 4];
        randomAccessFile = new RandomAccessFile(file, "rw");
    }

    /**
     * Reads the block length from the trailing int written by finish and marks the store finished,
     * so finish never writes to this read-only file; a file shorter than 4 bytes fails at the seek
     * or read.
     */
    protected IntFileStore(File file) throws IOException
    {
        this.file = file;
        offHeap = false;
        randomAccessFile = new RandomAccessFile(file, "r");
        randomAccessFile.seek(randomAccessFile.length() - INT_SIZE);
        blockLength = randomAccessFile.readInt();
        buffer = new byte[blockLength * INT_SIZE];
        finished = true;
    }

    public IntFileStore setDeleteOnClose(boolean deleteOnClose)
    {
        this.deleteOnClose = deleteOnClose;
        return this;
    }

    /**
     * Each collection reserves a block id up front for its first block, so even an empty
     * collection owns one block, which is written when it is flushed.
     */
    public IntCollection createCollection()
    {
        FileIntCollection collection;
        if (offHeap)
        {
            collection = new NativeIntCollection(this, nextBlockId());
        }
        else
        {
            collection = new HeapIntCollection(this, nextBlockId());
        }
        collections.add(collection);
        return collection;
    }

    public IntCollection readCollection(DataInput in) throws IOException
    {
        // Restored collections are always heap-backed, whatever offHeap is, since they are only
        // iterated.
        HeapIntCollection collection = new HeapIntCollection(this, in);
        collections.add(collection);
        return collection;
    }

    public synchronized void finish() throws IOException
    {
        if (!finished)
        {
            // Setting the flag before flushing makes a second call a no-op.
            finished = true;

            for (FileIntCollection collection : collections)
            {
                collection.flush();
            }

            // All collections have been flushed, so every reserved block id has been written, and
            // the trailer lands after the last block.
            randomAccessFile.seek(randomAccessFile.length());
            randomAccessFile.writeInt(blockLength);
            randomAccessFile.close();
            // Reopened read-only so that iterators can still read blocks after the store is
            // finished.
            randomAccessFile = new RandomAccessFile(file, "r");
        }
    }

    public File getFile()
    {
        return file;
    }

    @Override
    public synchronized void close() throws IOException
    {
        try
        {
            // Buffers are released without being written, so data added since the last flush is
            // lost unless finish ran first.
            for (FileIntCollection collection : collections)
            {
                collection.release();
            }

            if (randomAccessFile != null)
            {
                try
                {
                    randomAccessFile.close();
                }
                finally
                {
                    if (deleteOnClose)
                    {
                        file.delete();
                    }
                }
            }
        }
        finally
        {
            // Nulling the file makes a repeated close, for example from finalize, skip the file
            // operations.
            randomAccessFile = null;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Closing on finalisation frees native buffers and the file handle if the owner never
        // closed the store.
        close();
    }

    protected int nextBlockId()
    {
        return blockCounter++;
    }

    protected int writeIntBlock(int[] ints, int block, boolean last)
    {
        try
        {
            // the last slot links to the next block, -1 ends the chain
            int next = last ? -1 : nextBlockId();
            ints[blockLength - 1] = next;
            NativeMemory.copyMemory(ints, INT_ARRAY_OFFSET, buffer, BYTE_ARRAY_OFFSET, buffer.length);
            // The long cast keeps large offsets from overflowing int; with blockLength 512 and
            // block 3 the seek goes to 512 × 4 × 3 = 6144.
            randomAccessFile.seek(blockLength * (long) INT_SIZE * block);
            randomAccessFile.write(buffer);
            return next;
        }
        catch (IOException e)
        {
            throw new IOWrapperException(e);
        }
    }

    /**
     * Fills the whole array, including the link slot, which is what the iterator reads to find the
     * next block.
     */
    protected void readIntBlock(int[] ints, int block)
    {
        try
        {
            randomAccessFile.seek(blockLength * (long) INT_SIZE * block);
            randomAccessFile.readFully(buffer);
            NativeMemory.copyMemory(buffer, BYTE_ARRAY_OFFSET, ints, INT_ARRAY_OFFSET, buffer.length);
        }
        catch (IOException e)
        {
            throw new IOWrapperException(e);
        }
    }

    protected int writeNativeBlock(long address, int block, boolean last)
    {
        try
        {
            int next = last ? -1 : nextBlockId();
            // Writes the link into the native block's last int, at byte offset (blockLength − 1) ×
            // 4.
            NativeMemory.putInt(address + (blockLength - 1) * INT_SIZE, next);
            NativeMemory.copyMemory(null, address, buffer, BYTE_ARRAY_OFFSET, buffer.length);
            randomAccessFile.seek(blockLength * (long) INT_SIZE * block);
            randomAccessFile.write(buffer);
            return next;
        }
        catch (IOException e)
        {
            throw new IOWrapperException(e);
        }
    }

    protected void readNativeBlock(long address, int block)
    {
        try
        {
            randomAccessFile.seek(blockLength * (long) INT_SIZE * block);
            randomAccessFile.readFully(buffer);
            NativeMemory.copyMemory(buffer, BYTE_ARRAY_OFFSET, null, address, buffer.length);
        }
        catch (IOException e)
        {
            throw new IOWrapperException(e);
        }
    }

    int getBlockLength()
    {
        return blockLength;
    }
}
