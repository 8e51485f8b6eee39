package com.zendeno.core.util.collections;

/**
 * Iterator over primitive ints.
 */
public interface IntIterator {
	boolean hasNext();

	int next();

	/** Same as next; some callers use this name. */
	default int nextInt() {
		return next();
	}

	/**
	 * Iterators without removal throw here, and AbstractIntCollection.clear then fails.
	 */
	default void remove() {
		throw new UnsupportedOperationException();
	}
}
