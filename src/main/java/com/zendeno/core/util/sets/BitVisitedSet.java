package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.hash.IntHashFunction;

/**
 * The visited-set face of IntHashSet, public for the callers outside this package; mark, isMarked
 * and reset are add, contains and clear.
 */
public class BitVisitedSet extends IntHashSet {

	public BitVisitedSet() {
		super();
	}

	public BitVisitedSet(int capacity) {
		super(capacity);
	}

	/**
	 * Passes hashing, initial capacity, load factor and growthChunk straight to IntHashSet.
	 */
	public BitVisitedSet(IntHashFunction hashFunction, int capacity, double loadFactor, int growthChunk) {
		super(hashFunction, capacity, loadFactor, growthChunk);
	}

	public void mark(int id) {
		add(id);
	}

	public boolean isMarked(int id) {
		return contains(id);
	}

	/**
	 * Unmarks every id, so the same instance can be used again.
	 */
	public void reset() {
		clear();
	}
}
