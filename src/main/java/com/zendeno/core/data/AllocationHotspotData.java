/*
 * Allocation hotspot message that reads a total size long after the message fields. It exposes the
 * nodes yielded by the root's iterator as a list of ProfilingValue.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.heap.CallTreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AllocationHotspotData extends ProfilingDataMessage implements AllocationHotspots {
    private long totalSize;

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);
        totalSize = dataReader.readLong();
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public boolean isStreamable() {
        return true;
    }

    @Override
    public List<ProfilingValue> getAllocationHotspots() {
        // Builds a new list in iterator order on every call. Each yielded item is cast to
        // CallTreeNode, so the root's iterator must yield only such nodes or a ClassCastException
        // follows.
        List<ProfilingValue> list = new ArrayList<ProfilingValue>();
        getRoot().iterator();
        Iterator<?> iterator = getRoot().iterator();
        while (iterator.hasNext()) {
            list.add((CallTreeNode) iterator.next());
        }
        return list;
    }
}
