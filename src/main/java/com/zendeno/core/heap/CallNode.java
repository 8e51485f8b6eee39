/*
 * Holds one node of a call tree read from a snapshot: an id, time totals, a call count and a list
 * of ReferenceEdge links, plus an object that callers can attach. Instances are filled only by
 * read, and write throws, so a node can be loaded but not written back.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class CallNode implements SnapshotSerializable {

	private Long nodeId;

	/**
	 * addEdge appends in call order, and getEdges hands out this same list, so changing the
	 * returned collection changes the node.
	 */
	private Collection<ReferenceEdge> edges = new ArrayList<ReferenceEdge>();

	private long total;

	private int calls;

	private long inherited;

	private Object attached;

	public CallNode() {
	}

	public CallNode(Long id) {
		this.nodeId = id;
	}

	public Long getNodeId() {
		return nodeId;
	}

	public Collection<ReferenceEdge> getEdges() {
		return edges;
	}

	public void addEdge(ReferenceEdge edge) {
		edges.add(edge);
	}

	public long getTotal() {
		return total;
	}

	public int getCalls() {
		return calls;
	}

	public long getInherited() {
		return inherited;
	}

	public Object getAttached() {
		return attached;
	}

	public void setAttached(Object attached) {
		this.attached = attached;
	}

	public void setInherited(long inherited) {
		this.inherited = inherited;
	}

	public void setTotal(long total) {
		this.total = total;
	}

    /**
     * Reads the id, total, inherited and calls in that order, which must match the stream layout.
     * calls has no setter, so read is the only way it is set.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        nodeId = in.readId();
        total = in.readLong();
        inherited = in.readLong();
        calls = in.readInt();
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

	public String toString() {
		return nodeId + ": total: " + total + ", inh: " + inherited
				+ ", calls: " + calls;
	}

}
