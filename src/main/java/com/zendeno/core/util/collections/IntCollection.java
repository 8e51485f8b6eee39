package com.zendeno.core.util.collections;

/**
 * Collection of primitive ints. Implementations supply either add or addIfAbsent; each defaults
 * to the other.
 */
public interface IntCollection {
	/**
	 * An implementation must override add or addIfAbsent; otherwise the two defaults call each
	 * other until StackOverflowError.
	 */
	default boolean add(int value) {
		return addIfAbsent(value);
	}

	default boolean addIfAbsent(int value) {
		return add(value);
	}

	boolean addAll(IntCollection c);

	void clear();

	boolean contains(int value);

	boolean containsAll(IntCollection c);

	boolean isEmpty();

	IntIterator iterator();

	boolean remove(int value);

	boolean removeAll(IntCollection c);

	boolean retainAll(IntCollection c);

	int size();

	int[] toArray();

	int[] toArray(int[] a);

	void trim();
}
