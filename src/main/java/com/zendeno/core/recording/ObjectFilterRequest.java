/*
 * Sends an object filter: the filter id, a depth, then a short-counted list of tagged references,
 * each written by its own write method. A filter id of 0 is replaced by a fixed default.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.heap.TaggedRef;

import java.io.IOException;
import java.util.List;

/**
 * An object filter request.
 */
public class ObjectFilterRequest implements SnapshotSerializable
{
    private List<TaggedRef> items;
    private int filterId, depth;

    public ObjectFilterRequest(List<TaggedRef> items, int depth, int filterId)
    {
        this.items = items;
        // For example, new ObjectFilterRequest(items, 3, 0) sends filter id 12345 and depth 3.
        if (filterId == 0) {
            filterId = DEFAULT_ID;
        }
        this.filterId = filterId;
        this.depth = depth;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        // The constructor takes depth before filterId, but the wire order is filterId first.
        d.writeInt(filterId);
        d.writeInt(depth);
        d.writeShort(items.size());
        for (TaggedRef taggedRef : items) {
            taggedRef.write(d, version);
        }
    }

    private static final int DEFAULT_ID = 12345;
}
