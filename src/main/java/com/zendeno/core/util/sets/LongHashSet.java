/*
 * Long set backed by an int VisitedSet, a BitVisitedSet unless one is passed in. Each value is
 * cast to int, so longs that share their low 32 bits are the same element, e.g. 1 and 4294967297.
 * The iterator widens the stored ints back to long, so it only yields values in int range.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.LongIterable;
import com.zendeno.core.util.collections.hash.DefaultIntHashFunction;
import com.zendeno.core.util.collections.sets.AbstractLongSet;
import com.zendeno.core.util.collections.sets.VisitedSet;

import java.util.Collection;

public class LongHashSet extends AbstractLongSet {
	
	private final VisitedSet set;

	public LongHashSet() {
		set = new BitVisitedSet();
	}
	
	public LongHashSet(int initialCapacity) {
		set = new BitVisitedSet(initialCapacity);
	}

	public LongHashSet(VisitedSet set) {
		this.set = set;
	}

	/**
	 * Each Long is unboxed, so a null element throws NullPointerException.
	 */
	public LongHashSet(Collection<Long> ids) {
		this();
		for (Long id : ids) {
			add(id);
		}
	}

	public LongHashSet(LongIterable refIDs) {
		this();
		addAll(refIDs);
	}
	
	public LongHashSet(int initialCapacity, int growthChunk) {
		// Uses the default int hash function and a 0.75 load factor along with the given growth
		// chunk.
		set = new BitVisitedSet(DefaultIntHashFunction.INSTANCE, initialCapacity, 0.75, growthChunk);
	}

	@Override
	public boolean add(long value) {
		return set.add((int) value);
	}

	@Override
	public void clear() {
		set.clear();
	}

	@Override
	public boolean contains(long value) {
		return set.contains((int) value);
	}

	@Override
	public LongIterator iterator() {
		final IntIterator inner = set.iterator();
		return new LongIterator() {
			
			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}
			
			@Override
			public long next() {
				return inner.next();
			}
			
			@Override
			public void remove() {
				inner.remove();
			}
		};
	}

	@Override
	public boolean remove(long value) {
		return set.remove((int) value);
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public void trim() {
		set.trim();
	}

}
