/*
 * Works like the heap-backed collection, but the block being filled lives in zeroed native memory
 * of blockLength × 4 bytes. A full block is written from that address, and flush writes the final
 * block and frees the memory. An address of 0 marks the collection as closed.
 */
package com.zendeno.core.util.intcollection;

import com.zendeno.core.memory.NativeMemory;

class NativeIntCollection extends FileIntCollection
{
    private final int blockLength;
    private long address;

    NativeIntCollection(IntFileStore store, int block)
    {
        super(store, block);
        blockLength = store.getBlockLength();
        address = NativeMemory.allocateZeroed(blockLength * 4);
    }

    @Override
    public boolean add(int b)
    {
        // add after flush or release throws, so nothing is written into freed memory.
        if (address == 0)
        {
            throw new RuntimeException("buffer already closed");
        }

        // As in the heap version, a block takes blockLength − 1 values before the last slot is
        // needed for the link.
        if (position == blockLength - 1)
        {
            currentBlock = store.writeNativeBlock(address, currentBlock, false);
            position = 0;
        }
        // Each int takes 4 bytes, so slot position is at address + position × 4.
        NativeMemory.putInt(address + position++ * 4, b);

        size++;

        return true;
    }

    @Override
    public synchronized void flush()
    {
        if (address != 0)
        {
            // The final block gets the -1 link, and release then frees the memory so it is freed
            // only after the write.
            store.writeNativeBlock(address, currentBlock, true);
            release();
        }
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    protected boolean isClosed()
    {
        return address == 0;
    }

    @Override
    synchronized void release()
    {
        // The check means release after flush, or repeated release from close and finalize, frees
        // the memory only once.
        if (address != 0)
        {
            NativeMemory.free(address);
            address = 0;
        }
    }
}
