/*
 * Presents a BitVisitedSet as a ReferenceCursor by forwarding every call to it unchanged. The
 * no-argument constructor takes BitVisitedSet's defaults, and the other passes its int straight
 * through. insert is add with the result dropped, so the caller cannot tell whether an id was new.
 * Size, iteration order and removal all follow BitVisitedSet.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.sets.VisitedSet;

public class DelegatingIntSet implements ReferenceCursor {

	private final VisitedSet delegate;

	public DelegatingIntSet() {
		delegate = new BitVisitedSet();
	}

	public DelegatingIntSet(int ids) {
		delegate = new BitVisitedSet(ids);
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public void insert(int id) {
		// Adding an id already present is silent here, whereas add reports it by returning false.
		delegate.add(id);
	}

	@Override
	public boolean add(int e) {
		return delegate.add(e);
	}

	@Override
	public boolean addAll(IntCollection c) {
		return delegate.addAll(c);
	}

	@Override
	public void clear() {
		delegate.clear();
	}

	@Override
	public boolean contains(int o) {
		return delegate.contains(o);
	}

	@Override
	public boolean containsAll(IntCollection c) {
		return delegate.containsAll(c);
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public IntIterator iterator() {
		return delegate.iterator();
	}

	@Override
	public boolean remove(int o) {
		return delegate.remove(o);
	}

	@Override
	public boolean removeAll(IntCollection c) {
		return delegate.removeAll(c);
	}

	@Override
	public boolean retainAll(IntCollection c) {
		return delegate.retainAll(c);
	}

	@Override
	public int[] toArray() {
		return delegate.toArray();
	}

	@Override
	public int[] toArray(int[] a) {
		return delegate.toArray(a);
	}

	@Override
	public void trim() {
		delegate.trim();
	}

}
