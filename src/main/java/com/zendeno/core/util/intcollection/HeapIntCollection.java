/*
 * Keeps the block being filled in an on-heap int array. Values fill slots 0 to length−2, and a
 * full block goes to the store when only the link slot is left. Flushing writes the last block
 * with an end-of-chain link and then drops the array.
 */
package com.zendeno.core.util.intcollection;

import java.io.DataInput;
import java.io.IOException;

class HeapIntCollection extends FileIntCollection
{
    private int[] ints;

    HeapIntCollection(IntFileStore store, int block)
    {
        super(store, block);
        // The array is sized to the store's block length, so it maps one-to-one onto a block in
        // the file.
        ints = new int[store.getBlockLength()];
    }

    /**
     * Leaves ints null, so isClosed is true and flush does nothing for a collection restored from
     * a stream.
     */
    public HeapIntCollection(IntFileStore store, DataInput in) throws IOException
    {
        super(store, in);
    }

    @Override
    protected boolean isClosed()
    {
        return ints == null;
    }

    @Override
    public boolean add(int b)
    {
        // With the default length of 512, each block holds 511 values; when position reaches 511
        // the block is written with a freshly reserved next id, which becomes currentBlock, and
        // the array is reused from slot 0.
        if (position == ints.length - 1)
        {
            currentBlock = store.writeIntBlock(ints, currentBlock, false);
            position = 0;
        }
        ints[position++] = b;

        size++;

        return true;
    }

    @Override
    public synchronized void flush()
    {
        if (ints != null)
        {
            // The final write passes last=true so the link slot gets -1; the buffer is then
            // dropped, which makes later flushes no-ops.
            store.writeIntBlock(ints, currentBlock, true);
            release();
        }
    }

    @Override
    void release()
    {
        ints = null;
    }
}
