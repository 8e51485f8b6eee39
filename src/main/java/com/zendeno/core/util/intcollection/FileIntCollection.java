/*
 * Stores a sequence of ints as a chain of fixed-length blocks inside an IntFileStore. The last
 * slot of each block holds the index of the next block, and -1 ends the chain. Subclasses fill an
 * in-memory block and hand each full block to the store. Their flush writes the partial final
 * block and drops the buffer. writeTo saves the first block and the size so that
 * IntFileStore.readCollection can rebuild a read-only view later. Iteration walks the chain with
 * the store's read methods, starting from firstBlock.
 */
package com.zendeno.core.util.intcollection;

import com.zendeno.core.util.collections.AbstractIntCollection;
import com.zendeno.core.util.collections.IntIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class FileIntCollection extends AbstractIntCollection
{
    protected final IntFileStore store;
    protected final int firstBlock;
    /**
     * size counts every int added; position is the next free slot in the in-memory block;
     * currentBlock is the block index that buffer will be written to.
     */
    protected int size;
    protected int position;
    protected int currentBlock;

    /**
     * A new collection's first block is also the first block to be written, so both indices start
     * equal.
     */
    FileIntCollection(IntFileStore store, int block)
    {
        this.store = store;
        this.firstBlock = block;
        currentBlock = block;
    }

    /**
     * Reads the two ints in the order writeTo writes them; position and currentBlock stay 0
     * because a collection restored this way is only read.
     */
    FileIntCollection(IntFileStore store, DataInput in) throws IOException
    {
        this.store = store;
        firstBlock = in.readInt();
        size = in.readInt();
    }

    public abstract void flush();

    abstract void release();

    protected abstract boolean isClosed();

    public void writeTo(DataOutput out) throws IOException
    {
        // Flushing first makes sure the whole chain, including the partial last block, is on disk
        // before its start is recorded.
        flush();
        out.writeInt(firstBlock);
        out.writeInt(size);
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public IntIterator iterator()
    {
        // The iterator reads blocks straight from the store, so the final partial block must be
        // written before iteration starts.
        flush();

        return new IntIterator()
        {
            // Each iterator keeps its own block array and cursor, so several iterators can walk
            // the same chain independently.
            int index = 0;
            int[] block;
            private int blockPos;

            @Override
            public boolean hasNext()
            {
                return index < size;
            }

            @Override
            public int next()
            {
                if (!hasNext())
                {
                    throw new IndexOutOfBoundsException();
                }

                // With block length 4, each block holds 3 values and a link: calls 1–3 return
                // slots 0–2, and the fourth call finds blockPos == 3, loads the block named in
                // slot 3 into the same array and returns its slot 0.
                index++;
                if (block == null)
                {
                    block = new int[store.getBlockLength()];
                    store.readIntBlock(block, firstBlock);
                }
                else
                {
                    // the last slot of a block holds the index of the next block
                    if (blockPos == block.length - 1)
                    {
                        store.readIntBlock(block, block[blockPos]);
                        blockPos = 0;
                    }
                }

                return block[blockPos++];
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String toString()
    {
        // "finished" reports isClosed(), i.e. whether the subclass has already dropped its write
        // buffer.
        return "FileIntCollection{" +
                "size=" + size +
                ",finished=" + isClosed() +
                '}';
    }
}
