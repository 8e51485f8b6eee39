/*
 * Each query here walks the iterator linearly, so contains takes time proportional to size, and
 * containsAll, removeAll and retainAll multiply that by the cost of the other collection's
 * lookups. The removing operations work only if the iterator supports remove.
 */
package com.zendeno.core.util.collections;

/**
 * Implements every IntCollection member on top of iterator(), size() and add(int). add throws
 * UnsupportedOperationException unless a subclass overrides it.
 */
public abstract class AbstractIntCollection implements IntCollection {

	@Override
	public boolean add(int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(IntCollection c) {
		boolean changed = false;
		// The result is true if any single add reported a change, even when others did not.
		for (IntIterator it = c.iterator(); it.hasNext();)
			changed |= add(it.next());
		return changed;
	}

	@Override
	public void clear() {
		// With an iterator that keeps the default remove, clear throws
		// UnsupportedOperationException on the first element of a non-empty collection.
		for (IntIterator it = iterator(); it.hasNext();) {
			it.next();
			it.remove();
		}
	}

	@Override
	public boolean contains(int value) {
		for (IntIterator it = iterator(); it.hasNext();)
			if (it.next() == value)
				return true;
		return false;
	}

	@Override
	public boolean containsAll(IntCollection c) {
		// An empty argument yields true.
		for (IntIterator it = c.iterator(); it.hasNext();)
			if (!contains(it.next()))
				return false;
		return true;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean remove(int value) {
		for (IntIterator it = iterator(); it.hasNext();) {
			if (it.next() == value) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean removeAll(IntCollection c) {
		boolean changed = false;
		for (IntIterator it = iterator(); it.hasNext();) {
			if (c.contains(it.next())) {
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean retainAll(IntCollection c) {
		boolean changed = false;
		for (IntIterator it = iterator(); it.hasNext();) {
			if (!c.contains(it.next())) {
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public int[] toArray() {
		return toArray(null);
	}

	/** Uses the given array if it is large enough, else a new one of size(). */
	@Override
	public int[] toArray(int[] a) {
		// Slots past size keep their old values: given an array of length 5 and three elements,
		// a[3] and a[4] are left untouched.
		int size = size();
		if (a == null || a.length < size)
			a = new int[size];
		int i = 0;
		for (IntIterator it = iterator(); it.hasNext();)
			a[i++] = it.next();
		return a;
	}

	@Override
	public void trim() {
	}
}
