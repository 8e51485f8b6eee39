/*
 * Cursor over primitive longs that avoids boxing; removal is optional.
 */
package com.zendeno.core.util.collections;

/**
 * Iterator over primitive longs.
 */
public interface LongIterator {
	boolean hasNext();

	long next();

	default void remove() {
		throw new UnsupportedOperationException();
	}
}
