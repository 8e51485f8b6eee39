package com.zendeno.core.util.collections.primitive;

/**
 * Cursor over a LongMap: call next before reading key and value.
 */
public interface LongMapIterator {
	/**
	 * True while an unread entry remains; it does not move the cursor.
	 */
	boolean hasNext();

	void next();

	long key();

	long value();
}
