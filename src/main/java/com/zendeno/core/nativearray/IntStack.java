package com.zendeno.core.nativearray;

/** A stack that uses native memory from a {@link NativeIntStore}. */
public class IntStack implements AutoCloseable {
	private NativeIntStore storage;
	private int size;

	/** Allocates an array of 16 integers. */
	public IntStack() {
		this(16);
	}

	/** Allocates an array of the given number of integers. */
	public IntStack(int cap) {
		synchronized (this) {
			storage = new NativeIntStore(cap);
		}
	}

	/** Reduces elements by one. Fails in an {@link IndexOutOfBoundsException}. */
	public final int pop() {
		if (size <= 0)
			throw new IndexOutOfBoundsException();
		// The popped value stays in memory until overwritten by a later push.
		return storage.get(--size);
	}

	/** Pushes a value to the storage, doubling the capacity when full. */
	public final void push(int v) {
		// A full stack doubles its capacity, 16 becomes 32; resize zeroes the old store's address,
		// so only the returned store may be used.
		if (size == storage.length())
			synchronized (this) {
				storage = storage.resize(Math.max(1, storage.length() << 1));
			}
		storage.set(size++, v);
	}

	/** Returns the top value without removing it. See {@link #pop()}. */
	public final int peek() {
		if (size <= 0)
			throw new IndexOutOfBoundsException();
		return storage.get(size - 1);
	}

	/** Counts how many values are pushed. */
	public final int count() {
		return size;
	}

	/** Whether no values are pushed. */
	public final boolean isEmpty() {
		return size == 0;
	}

	/** Gives the capacity of the storage. */
	public final long capacity() {
		return storage.length();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void close() {
		// Frees the native block; the stack must not be used afterwards.
		storage.close();
	}

	/** A subclass that releases its memory when garbage collected. */
	public static class FinalizingIntStack extends IntStack {
		public FinalizingIntStack() {
			super();
		}

		public FinalizingIntStack(int cap) {
			super(cap);
		}

		/** {@inheritDoc} */
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			close();
		}
	}
}
