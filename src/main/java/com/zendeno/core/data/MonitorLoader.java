/*
 * Reads a list of edges and a list of monitor nodes, then attaches each edge to the node at each
 * of its ends. Edges with zero duration and zero calls are dropped while reading. addMonitorEntry
 * creates nodes that are absent from the stream on demand. Nodes that still show zero total and
 * zero calls after edges are attached are removed.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.CallNode;
import com.zendeno.core.heap.ReferenceEdge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MonitorLoader extends ProfilingData {

    private Collection<ReferenceEdge> classInfos;
    private Map<Long, CallNode>           monitors;

    public Collection<ReferenceEdge> getClassInfos() {
        return classInfos;
    }

    public Map<Long, CallNode> getMonitors() {
        return monitors;
    }

    @Override
    public void read(DataReader reader, int agentVersion) throws IOException {
        super.read(reader, agentVersion);

        classInfos = new ArrayList<ReferenceEdge>();
        monitors = new HashMap<Long, CallNode>();

        // Both lists are byte-prefixed, and any value other than 1 ends the list.
        while (reader.readByte() == 1) {
            ReferenceEdge classInfo = new ReferenceEdge();
            classInfo.read(reader, agentVersion);

            if (classInfo.getDuration() == 0 && classInfo.getCallCount() == 0) {
                continue;
            }

            classInfos.add(classInfo);
        }

        while (reader.readByte() == 1) {
            CallNode monitorInfo = new CallNode();
            monitorInfo.read(reader, agentVersion);
            // A later node with the same id replaces an earlier one.
            monitors.put(monitorInfo.getNodeId(), monitorInfo);
        }

        for (ReferenceEdge info : classInfos) {
            addMonitorEntry(info.getFromId(), info);

            // An edge whose two ends are equal is attached once, not twice.
            if (!info.getToId().equals(info.getFromId())) {
                addMonitorEntry(info.getToId(), info);
            }
        }

        // Pruning runs after edges are attached, so it sees each node's totals as they stand with
        // its edges.
        Iterator<Map.Entry<Long, CallNode>> it = monitors.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, CallNode> entry = it.next();
            if (entry.getValue().getTotal() == 0 && entry.getValue().getCalls() == 0) {
                it.remove();
            }
        }
    }

    private void addMonitorEntry(Long id, ReferenceEdge info) {
        CallNode monitorInfo = monitors.get(id);
        if (monitorInfo == null) {
            monitorInfo = new CallNode(id);
            monitors.put(id, monitorInfo);
        }
        monitorInfo.addEdge(info);
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public boolean isStreamable() {
        return true;
    }
}
