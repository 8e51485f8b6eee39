/*
 * Holds a list of IntPair items and a count. It is built directly, from an error, or read from the
 * stream as a count followed by byte-flagged items.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.IntPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IndexedListRecord extends ProfilingData
{
    private List<IntPair> items = new ArrayList<IntPair>();
    private int count;

    public IndexedListRecord(List<IntPair> items, int count)
    {
        // This constructor replaces the default list with the caller's list, so a later readFrom
        // appends to that list.
        this.items = items;
        this.count = count;
    }

    public IndexedListRecord(Throwable t)
    {
        super(t);
        // An error record carries a single zero pair, so items is never empty after this
        // constructor.
        items = new ArrayList<IntPair>();
        items.add(new IntPair(0, 0));
    }

    public List<IntPair> getItems()
    {
        return items;
    }

    public int getCount()
    {
        return count;
    }

    @Override
    public void readFrom(DataReader dataReader, int version) throws IOException
    {
        super.readFrom(dataReader, version);
        count = dataReader.readInt();
        byte b = dataReader.readByte();
        // Each item is preceded by a byte equal to 1, and any other byte ends the list.
        while (b == 1)
        {
            IntPair item = new IntPair();
            item.read(dataReader, version);
            items.add(item);
            b = dataReader.readByte();
        }
    }

    @Override
    public boolean isStreamable()
    {
        return false;
    }

    @Override
    public boolean isCompound()
    {
        return false;
    }
}
