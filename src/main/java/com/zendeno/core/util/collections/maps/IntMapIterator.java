package com.zendeno.core.util.collections.maps;

/**
 * Cursor over the entries of an IntMap: call next (or advance) before reading key and value.
 */
public interface IntMapIterator<V> {
	boolean hasNext();

	void next();

	/**
	 * An alias of next; implementations need only override next.
	 */
	default void advance() {
		next();
	}

	int key();

	V value();

	default int getKey() {
		return key();
	}

	default V getValue() {
		return value();
	}

	void setValue(V value);

	void remove();
}
