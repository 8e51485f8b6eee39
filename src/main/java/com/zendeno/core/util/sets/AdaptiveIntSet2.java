/*
 * Holds an int set behind a ReferenceCursor field and replaces it with a FastIntSet once it
 * refuses to grow. The constructor starts with a ConfiguredIntSet limited by a capacity policy.
 * When insert or add catches HashSetFullException, switchImplementation copies every element into
 * the new set, closes the old one, and the call is retried. Every other operation forwards to
 * whichever delegate is current, and close releases it.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;

public class AdaptiveIntSet2 implements ReferenceCursor, AutoCloseable {
	
	public static class AutoClosingAdaptiveIntSet extends AdaptiveIntSet2 {

		public AutoClosingAdaptiveIntSet(int capacity) {
			super(capacity);
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			close();
		}
		
	}
	
	private ReferenceCursor delegate;

	public AdaptiveIntSet2(final int capacity) {
		synchronized (this) {
			// Switches to a FastIntSet once the table would reach capacity / 42 slots.
			delegate = new ConfiguredIntSet().configure(new IntHashSet.CapacityPolicy() {
				@Override
				public boolean allows(int size) {
					return size < capacity / 42;
				}
			});
		}
	}

	@Override
	public void insert(int id) {
		try {
			delegate.insert(id);
		} catch (IntHashSet.HashSetFullException e) {
			switchImplementation();
			// The element that raised the exception is inserted again into the new delegate, after
			// all old elements have been copied.
			delegate.insert(id);
		}
	}

	@Override
	public boolean add(int e) {
		try {
			return delegate.add(e);
		} catch (IntHashSet.HashSetFullException ex) {
			switchImplementation();
			return delegate.add(e);
		}
	}

	/**
	 * This method and close hold the object's lock, but the forwarding methods take none. The old
	 * set is closed in finally, so it is released even if copying throws.
	 */
	private synchronized void switchImplementation() {
		ReferenceCursor old = this.delegate;
		try {
			this.delegate = new FastIntSet();
			for (IntIterator it = old.iterator(); it.hasNext();) {
				this.delegate.insert(it.next());
			}
		} finally {
			closeSet(old);
		}
	}

	@Override
	public boolean addAll(IntCollection c) {
		// Each element goes through insert, so a full delegate is switched partway through. The
		// result is always true.
		for (IntIterator it = c.iterator(); it.hasNext();) {
			this.insert(it.next());
		}
		return true;
	}

	@Override
	public void clear() {
		this.delegate.clear();
	}

	@Override
	public boolean contains(int o) {
		return this.delegate.contains(o);
	}

	@Override
	public boolean containsAll(IntCollection c) {
		return this.delegate.containsAll(c);
	}

	@Override
	public boolean isEmpty() {
		return this.delegate.isEmpty();
	}

	@Override
	public IntIterator iterator() {
		return this.delegate.iterator();
	}

	@Override
	public boolean remove(int o) {
		return this.delegate.remove(o);
	}

	@Override
	public boolean removeAll(IntCollection c) {
		return this.delegate.removeAll(c);
	}

	@Override
	public boolean retainAll(IntCollection c) {
		return this.delegate.retainAll(c);
	}

	@Override
	public int size() {
		return this.delegate.size();
	}

	@Override
	public int[] toArray() {
		return this.delegate.toArray();
	}

	@Override
	public int[] toArray(int[] a) {
		return this.delegate.toArray(a);
	}

	@Override
	public void trim() {
		this.delegate.trim();
	}

	@Override
	public synchronized void close() {
		closeSet(delegate);
	}
	
	/**
	 * The set must also be AutoCloseable. Any exception, from the cast or from close, is rethrown
	 * wrapped in RuntimeException.
	 */
	private static void closeSet(ReferenceCursor set) {
		try {
			((AutoCloseable) set).close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
