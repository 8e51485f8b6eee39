/*
 * ArrayList whose add throws BoundedListFullException once the list holds capacity elements; a
 * capacity of 0 or less means no limit.
 */
package com.zendeno.core.util.sets;

import java.util.ArrayList;

public class BoundedList<T> extends ArrayList<T> {

	public static class BoundedListFullException extends RuntimeException {

	}

	private int capacity;
	private int slack;

	public BoundedList(int capacity) {
		this.capacity = capacity;
	}

	public BoundedList(int capacity, int slack) {
		this.capacity = capacity;
		this.slack = slack;
	}

	@Override
	public boolean add(T o) {
		// The first slack calls are dropped but still return true. With slack 1 and capacity 2,
		// the first add stores nothing and the fourth throws.
		if (slack > 0) {
			slack -= 1;
			return true;
		}

		if (capacity > 0 && size() == capacity)
			throw new BoundedListFullException();

		return super.add(o);
	}

	public void setCapacity(int newCapacity) {
		this.capacity = newCapacity;
	}

}
