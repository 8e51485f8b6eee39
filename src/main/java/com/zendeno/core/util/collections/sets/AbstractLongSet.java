package com.zendeno.core.util.collections.sets;

import com.zendeno.core.util.collections.LongIterable;
import com.zendeno.core.util.collections.LongIterator;

/**
 * Base of long sets; subclasses supply add, contains, iterator, remove, size, clear and trim.
 */
public abstract class AbstractLongSet implements LongSet {

	/**
	 * Reports true if any add changed the set. The |= operator does not short-circuit, so add
	 * still runs for every value after the first change.
	 */
	public boolean addAll(LongIterable values) {
		boolean changed = false;
		for (LongIterator it = values.iterator(); it.hasNext();)
			changed |= add(it.next());
		return changed;
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public abstract boolean remove(long value);

	public abstract void clear();

	public abstract void trim();
}
