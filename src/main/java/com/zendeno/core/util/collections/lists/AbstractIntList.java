/*
 * Index-based iteration over get and size; set and removeAt throw unless a subclass overrides
 * them.
 */
package com.zendeno.core.util.collections.lists;

import com.zendeno.core.util.collections.AbstractIntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.errors.Exceptions;

/**
 * Base of int lists: iterates by index over get(int) and size().
 */
public abstract class AbstractIntList extends AbstractIntCollection implements IntList {

	public int set(int index, int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int removeAt(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IntIterator iterator() {
		return new IntIterator() {
			int next = 0;

			@Override
			public boolean hasNext() {
				return next < size();
			}

			@Override
			public int next() {
				if (!hasNext())
					Exceptions.noSuchElement();
				return get(next++);
			}

			@Override
			public void remove() {
				// Stepping next back first removes the element just returned and keeps its shifted
				// successor from being skipped: in [4, 7, 9], after next returns 4, removeAt(0)
				// runs and the following next returns 7.
				removeAt(--next);
			}
		};
	}
}
