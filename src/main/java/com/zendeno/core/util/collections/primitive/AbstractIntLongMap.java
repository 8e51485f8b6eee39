/*
 * Abstract int-to-long map whose only shared logic is isEmpty, derived from size.
 */
package com.zendeno.core.util.collections.primitive;

/**
 * Base of int-to-long maps.
 */
public abstract class AbstractIntLongMap {
	public abstract long get(int key);

	/**
	 * Lets callers pick a sentinel for absent keys where 0 is a valid stored value.
	 */
	public abstract long getOrDefault(int key, long defaultValue);

	public abstract int size();

	public abstract void clear();

	public abstract long remove(int key);

	public abstract void put(int key, long value);

	public abstract void trim();

	public boolean isEmpty() {
		return size() == 0;
	}
}
