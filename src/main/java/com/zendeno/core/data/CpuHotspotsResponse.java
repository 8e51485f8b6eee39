/*
 * Reads a non-aggregated call tree through the parent reader, followed by a long total time. The
 * tree's nodes are exposed as a flat list of hotspots.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.heap.CallTreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotsResponse extends AbstractTreeData implements CpuHotspots {
    private long totalTime;

    public CpuHotspotsResponse(AgentConnection agentConnection) {
        super(agentConnection);
    }

    public CallTreeNode getCallTree() {
        return getData();
    }

    @Override
    protected boolean isAggregated() {
        // Returning false makes the shared tree-reading code treat this data as non-aggregated,
        // unlike CallTreeResponse.
        return false;
    }

    @Override
    public List<ProfilingValue> getHotspots() {
        // Builds a new list on every call by walking the tree's iterator and adding each node as a
        // ProfilingValue.
        ArrayList arrayList = new ArrayList();
        getCallTree().iterator();
        Iterator nodes = getCallTree().iterator();
        while (nodes.hasNext()) {
            arrayList.add((CallTreeNode) nodes.next());
        }
        return arrayList;
    }

    @Override
    public long getTotalTime() {
        return this.totalTime;
    }

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        super.readFrom(dataReader, i);
        // The total time follows the tree data in the stream, so it must be read after
        // super.readFrom.
        this.totalTime = dataReader.readLong();
    }
}
