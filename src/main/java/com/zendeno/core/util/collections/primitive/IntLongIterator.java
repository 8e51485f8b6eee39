package com.zendeno.core.util.collections.primitive;

/**
 * Cursor over an IntLongMap: call advance before reading key and value.
 */
public interface IntLongIterator {
	boolean hasNext();

	/**
	 * Moves to the next entry; it must come before the first key or value read.
	 */
	void advance();

	int key();

	long value();
}
