/*
 * Base for one item read from a heap dump, holding a reference type, an id, an allocation time and
 * a shallow size, with resolve left to subclasses. write and read move the four fields in the same
 * fixed order, passing the time and the size through the session's global and local address
 * conversion. placeholder builds an INSTANCES item that carries only an id.
 */
package com.zendeno.core.decode;

import com.zendeno.core.heap.ReferenceType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Specific information about an item within a heap dump.
 */
public abstract class HeapItem {

    /** The item type. */
    protected ReferenceType type;
    /** The item's id. */
    protected long id;
    /**
     * Written and read through toGlobalAddress and toLocalAddress, in the same way as shallowSize.
     */
    protected long allocationTime;
    protected long shallowSize;


    // getter/setter /////////////////////////////////////////////////////////////////

    public long getShallowSize() {
        return shallowSize;
    }

    public void setShallowSize(long shallowSize) {
        this.shallowSize = shallowSize;
    }

    public ReferenceType getType() {
        return type;
    }

    public long getAllocationTime() {
        return allocationTime;
    }

    public void setAllocationTime(long time) {
        allocationTime = time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public abstract void resolve(HeapAnalysisSession snapshot) throws IOException;


    // write/read ////////////////////////////////////////////////////////////////////

    public void write(DataOutput out, HeapAnalysisSession info) throws IOException {
        // The order int, long, long, long must match read exactly, or every later field is
        // misread.
        out.writeInt(type.getId());
        out.writeLong(id);
        out.writeLong(info.toGlobalAddress(allocationTime));
        out.writeLong(info.toGlobalAddress(shallowSize));
    }

    /**
     * Fills this instance in place and returns it so calls can be chained.
     */
    public HeapItem read(DataInput in, HeapAnalysisSession info) throws IOException {
        type = ReferenceType.byId(in.readInt());
        id = in.readLong();
        allocationTime = info.toLocalAddress(in.readLong());
        shallowSize = info.toLocalAddress(in.readLong());
        return this;
    }

    /**
     * allocationTime and shallowSize stay 0 and resolve throws UnsupportedOperationException, so
     * the item only carries its id and type.
     */
    public static HeapItem placeholder(final long id) {
        HeapItem result = new HeapItem() {
            @Override
            public void resolve(HeapAnalysisSession snapshot) throws IOException {
                throw new UnsupportedOperationException();
            }
        };
        result.type = ReferenceType.INSTANCES;
        result.id = id;
        return result;
    }




}
