/*
 * Long-keyed ObjectLookup whose iterator just returns entries(), so a subclass supplies one cursor
 * for both, along with value search and a LongSet of its keys.
 */
package com.zendeno.core.util.collections.lookup;

import com.zendeno.core.util.collections.sets.LongSet;

/**
 * Base of long-keyed maps; iterator walks entries().
 */
public abstract class AbstractLongKeyMap<T> implements ObjectLookup<T> {

	public abstract boolean containsValue(Object value);

	public abstract LookupIterator<T> entries();

	public abstract LongSet keySet();

	@Override
	public LookupIterator<T> iterator() {
		return entries();
	}
}
