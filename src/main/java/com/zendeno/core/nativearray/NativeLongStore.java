package com.zendeno.core.nativearray;

import com.zendeno.core.memory.NativeMemory;
import java.io.File;
import java.io.IOException;

/** A simple interface on top of {@link NativeMemory} to support 64 bit longs. */
public class NativeLongStore implements AutoCloseable {
	/**
	 * Same property as in NativeIntStore; when false no offset is checked.
	 */
	private static final boolean checkBounds = Boolean
			.getBoolean("zendeno.checkDirectBounds");

	private static final int ELEMENT_SIZE = 8;
	private final long length;
	private final int dimensions;

	private long address;
	private final long byteLength;

	/** Allocates the length times dimensions, zeroed. */
	public NativeLongStore(int dimensions, long length) {
		this.length = length;
		this.dimensions = dimensions;

		// Zero or negative length allocates nothing and keeps byteLength 0; unlike NativeIntStore
		// no argument is rejected here.
		if (length > 0) {
			this.byteLength = length * dimensions * ELEMENT_SIZE;
			this.address = NativeMemory.allocateZeroed(byteLength);
		} else
			this.byteLength = 0;
	}

	/** Allocates the length with one dimension. */
	public NativeLongStore(long length) {
		this(1, length);
	}

	/** Wraps already allocated native memory. */
	private NativeLongStore(int dimensions, long length, long address) {
		this.length = length;
		this.dimensions = dimensions;
		this.address = address;
		this.byteLength = length * dimensions * ELEMENT_SIZE;
	}

	public long getAt(int dimension, long index) {
		// Same interleaved layout as NativeIntStore with 8-byte elements: 2 dimensions, index 3,
		// dimension 1 starts at 2 * 8 * 3 + 8 = 56.
		long _addr = dimensions * ELEMENT_SIZE * index + dimension
				* ELEMENT_SIZE;

		if (checkBounds) {
			if (_addr < 0)
				throw new IllegalArgumentException("offset: " + _addr);
			// The last valid start is byteLength - 8, so the whole long stays inside the block.
			if (_addr > byteLength - ELEMENT_SIZE)
				throw new IllegalArgumentException("offset: " + _addr + " > "
						+ (byteLength - ELEMENT_SIZE) + ", " + dimension + ", "
						+ index + ", " + dimensions + ", " + length);
		}

		return NativeMemory.getLong(address + _addr);
	}

	public void setAt(int dimension, long index, long i) {
		long _addr = dimensions * ELEMENT_SIZE * index + dimension
				* ELEMENT_SIZE;

		if (checkBounds) {
			if (_addr < 0)
				throw new IllegalArgumentException("offset: " + _addr);
			if (_addr > byteLength - ELEMENT_SIZE)
				throw new IllegalArgumentException("offset: " + _addr + " > "
						+ (byteLength - ELEMENT_SIZE) + ", " + dimension + ", "
						+ index + ", " + dimensions + ", " + length);
		}

		NativeMemory.putLong(address + _addr, i);
	}

	public long get(long index) {
		return getAt(0, index);
	}

	public void set(long index, long i) {
		setAt(0, index, i);
	}

	public long length() {
		return length;
	}

	public int dimensions() {
		return dimensions;
	}

	public void save(File f) throws IOException {
		// Transfers the whole block, all dimensions included.
		StoreFacade.save(f, address, byteLength);
	}

	public void load(File f) throws IOException {
		StoreFacade.load(f, address, byteLength);
	}

	@Override
	public synchronized void close() {
		// Unlike NativeIntStore, a failure while freeing propagates, and the address is then not
		// reset.
		if (address > 0) {
			NativeMemory.free(address);
			address = 0;
		}
	}

	public long address() {
		return address;
	}

	/**
	 * Resizes the array by reallocating its memory.
	 * <p>
	 * Just like with <code>realloc</code>, the original wrapping instance is
	 * unusable afterwards, as its address is set to <code>0</code>.
	 * 
	 * @param newLength
	 *            The new length. Can be equal to the original.
	 * @throws IllegalArgumentException
	 *             When downsizing is requested.
	 */
	public synchronized NativeLongStore resize(long newLength) {
		long nuAddr;
		if (newLength == length)
			nuAddr = address;
		else if (newLength < length)
			throw new IllegalArgumentException(newLength + " < " + length);
		else
			nuAddr = NativeMemory.reallocate(address, byteLength, newLength
					* dimensions * ELEMENT_SIZE);
		// Hands the block over to the returned instance, so closing this one frees nothing.
		address = 0;

		// wrap keeps the subclass, so a HeapLongStore stays finalizable after a resize.
		return wrap(newLength, nuAddr);
	}

	/** Wraps memory in an instance of the same dimensions; overridden by {@link HeapLongStore}. */
	protected NativeLongStore wrap(long length, long addr) {
		return new NativeLongStore(dimensions, length, addr);
	}

	/** Subclass that frees its memory when garbage collected. */
	public static class HeapLongStore extends NativeLongStore {
		public HeapLongStore(int dimensions, long length) {
			super(dimensions, length);
		}

		public HeapLongStore(long length) {
			super(length);
		}

		private HeapLongStore(int dimensions, long length, long address) {
			super(dimensions, length, address);
		}

		@Override
		protected void finalize() throws Throwable {
			// close checks for address 0, so an earlier explicit close does no harm.
			super.finalize();
			close();
		}

		@Override
		protected NativeLongStore wrap(long length, long addr) {
			return new HeapLongStore(dimensions(), length, addr);
		}
	}
}
