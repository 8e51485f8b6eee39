/*
 * HashSet counterpart of BoundedList: the first slack adds are dropped, and a new element at
 * capacity throws BoundedSetFullException.
 */
package com.zendeno.core.util.sets;

import java.util.HashSet;

public class BoundedSet<T> extends HashSet<T> {
	
	public static class BoundedSetFullException extends RuntimeException {
		
	}
	
	private int capacity;
	private int slack;
	
	public BoundedSet(int capacity, int slack) {
		this.capacity = capacity;
		this.slack = slack;
	}

	@Override
	public boolean add(T o) {
		if (slack > 0) {
			slack -= 1;
			return true;
		}
		
		// An element already present passes this check at capacity, so adding it again just
		// returns false.
		if (capacity > 0 && size() == capacity && !contains(o))
			throw new BoundedSetFullException();
		
		return super.add(o);
	}

}
