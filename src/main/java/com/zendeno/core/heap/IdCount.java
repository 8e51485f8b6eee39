/*
 * Pairs an object id with an int count that add accumulates. compareTo orders entries by count,
 * smallest first. Entries can be read from a snapshot but not written, because write throws.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class IdCount implements SnapshotSerializable, Comparable {

	private Long objectId;
	private int count;
	
	public IdCount() {
	}
	
	public IdCount(Long objectId) {
		this.objectId = objectId;
	}
	
	public void add(int value) {
		count += value;
	}
	
	/**
	 * Subtracts the other count from this one: counts 5 and 3 give 2, so this entry sorts after
	 * the other.
	 */
	public int compareCount(IdCount other) {
		return count - other.getCount();
	}
	
	public Long getObjectId() {
		return objectId;
	}
	
	public int getCount() {
		return count;
	}

    @Override
    public void read(DataReader in, int version) throws IOException {
        objectId = in.readId();
        count = in.readInt();
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String toString() {
		return objectId + "=" + count;
	}

    /**
     * The argument is cast to IdCount, so passing any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object other) {
        return compareCount((IdCount) other);
    }
	
}
