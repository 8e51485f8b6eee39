/*
 * IntFileStore whose public operations and block reads and writes all lock on the store. With that
 * lock, several threads can create collections and add to different collections without
 * overlapping in the shared byte buffer, file pointer or block counter. createSynchronized and
 * openSynchronized return this type.
 */
package com.zendeno.core.util.intcollection;

import com.zendeno.core.util.collections.IntCollection;

import java.io.DataInput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class SynchronizedIntFileStore extends IntFileStore
{
    SynchronizedIntFileStore(File file, int blockSize, boolean offHeap) throws FileNotFoundException
    {
        super(file, blockSize, offHeap);
    }

    SynchronizedIntFileStore(File file) throws IOException
    {
        super(file);
    }

    @Override
    public synchronized IntCollection createCollection()
    {
        return super.createCollection();
    }

    @Override
    public synchronized IntCollection readCollection(DataInput in) throws IOException
    {
        return super.readCollection(in);
    }

    @Override
    public synchronized void finish() throws IOException
    {
        super.finish();
    }

    @Override
    public synchronized void close() throws IOException
    {
        super.close();
    }

    /**
     * The block counter is also reached from writeIntBlock and writeNativeBlock while they hold
     * the lock; Java monitors are reentrant, so the nested call does not block.
     */
    @Override
    protected synchronized int nextBlockId()
    {
        return super.nextBlockId();
    }

    @Override
    protected synchronized int writeIntBlock(int[] ints, int block, boolean last) {
        return super.writeIntBlock(ints, block, last);
    }

    @Override
    protected synchronized void readIntBlock(int[] ints, int block) {
        super.readIntBlock(ints, block);
    }

    @Override
    protected synchronized int writeNativeBlock(long address, int block, boolean last) {
        return super.writeNativeBlock(address, block, last);
    }

    @Override
    protected synchronized void readNativeBlock(long address, int block) {
        super.readNativeBlock(address, block);
    }
}
