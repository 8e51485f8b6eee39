/*
 * Holds two ints that read and write handle as two consecutive ints in the same order, so output
 * from write can be read back by read. The two nested comparators sort pairs by first only,
 * ascending or descending, and ignore second.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;
import java.util.Comparator;

public class IntPair implements SnapshotSerializable {

	private int first;

	private int second;

	/**
	 * Subtracts the second pair's first from the first pair's: first values 2 and 7 give -5, so
	 * the pair with 2 sorts ahead.
	 */
	public static class AscendingComparator implements Comparator {

		public int compare(Object object1, Object object2) {
			return compareFirst((IntPair) object1,
					(IntPair) object2);
		}

		public int compareFirst(IntPair info1, IntPair info2) {
			return info1.first - info2.first;
		}

	}

	/**
	 * Swaps the operands of the ascending form: first values 2 and 7 give 5, so the pair with 7
	 * sorts ahead.
	 */
	public static class DescendingComparator implements Comparator {

		public int compare(Object object1, Object object2) {
			return compareFirst((IntPair) object1,
					(IntPair) object2);
		}

		public int compareFirst(IntPair info1, IntPair info2) {
			return info2.first - info1.first;
		}

	}

	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public IntPair() {
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

    public void read (DataReader in, int version) throws IOException {
        first = in.readInt();
        second = in.readInt();
    }

    public void write (ProfilingDataOutput out, int version) throws IOException {
        out.writeInt(first);
        out.writeInt(second);
    }

    public String toString() {
        return first + ", " + second;
    }
	
}
