/*
 * Writes a method filter request in a fixed order: flag, settings id, id set, optional call tree
 * node, item list, limit and options id. A null set or list is sent as a zero short count, and a
 * null node as one zero byte, so the layout does not change. Subclasses append fields after
 * calling super.write and may set limit directly.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.CallTreeNode.CallTreeNodeItem;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * A method filter request for an enable flag and an ID list.
 */
public class MethodFilterRequest implements SnapshotSerializable
{
    private boolean flag;
    private RecordingSettings source;
    private Set<Long> ids;
    private CallTreeNode filter;
    private SequenceSource options;
    private List<CallTreeNodeItem> filters;
    /**
     * Never assigned here, so it stays 0 unless a subclass sets it.
     */
    protected int limit;

    public MethodFilterRequest(boolean flag, RecordingSettings source, Set<Long> ids, CallTreeNode filter,
                               List<CallTreeNodeItem> filters, SequenceSource options)
    {
        this.flag = flag;
        this.source = source;
        this.ids = ids;
        this.filter = filter;
        this.filters = filters;
        this.options = options;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        d.writeBoolean(flag);
        // source and options are used without null checks, so both must be non-null before write
        // is called.
        d.writeInt(source.getId());
        if (ids == null) {
            d.writeShort(0);
        } else {
            d.writeShort(ids.size());
            for (Long id : ids) {
                d.writeId(id.longValue());
            }
        }
        if (filter == null) {
            // A single zero byte stands in for the node that writeTo would otherwise produce.
            d.writeByte(0);
        } else {
            filter.writeTo(d);
        }
        if (filters == null) {
            d.writeShort(0);
        } else {
            d.writeShort(filters.size());
            for (CallTreeNodeItem itemData : filters) {
                itemData.writeTo(d);
            }
        }
        d.writeInt(limit);
        d.writeInt(options.getId());
    }
}
