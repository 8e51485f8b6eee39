/*
 * A directed link from one node id to another, with a duration and a call count read from a
 * snapshot. write throws, so edges can be loaded but not written. Callers can attach their own
 * object to an edge.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class ReferenceEdge implements SnapshotSerializable {

	private Long fromId;

	private Long toId;

	private long duration;

	private int callCount;

	private Object attached;

    /**
     * Reads fields in the order fromId, toId, duration, callCount, which must match the stream.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        fromId = in.readId();
        toId = in.readId();
        duration = in.readLong();
        callCount = in.readInt();
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

	public Long getFromId() {
		return fromId;
	}

	public Long getToId() {
		return toId;
	}

	public long getDuration() {
		return duration;
	}

	public int getCallCount() {
		return callCount;
	}

	public Object getAttached() {
		return attached;
	}

	public void setAttached(Object attached) {
		this.attached = attached;
	}

	/**
	 * For example, an edge from 3 to 7 lasting 120 over 4 calls prints as 3 -> 7: 120 (4).
	 */
	public String toString() {
		return fromId + " -> " + toId + ": " + duration + " (" + callCount
				+ ")";
	}

}
