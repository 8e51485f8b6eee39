package com.zendeno.core.util.collections.sets;

import com.zendeno.core.util.collections.AbstractIntCollection;
import com.zendeno.core.util.collections.IntIterator;

/**
 * Base of int sets: toArray() copies through the iterator, so it works where toArray(int[]) is
 * not supported.
 */
public abstract class AbstractIntSet extends AbstractIntCollection {

	@Override
	public int[] toArray() {
		// Sized from size(). An iterator that yields more values overruns the array, and one that
		// yields fewer leaves zeros at the end.
		int[] a = new int[size()];
		int i = 0;
		for (IntIterator it = iterator(); it.hasNext();)
			a[i++] = it.next();
		return a;
	}
}
