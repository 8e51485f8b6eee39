package com.zendeno.core.nativearray;

import com.zendeno.core.memory.NativeMemory;
import com.zendeno.core.util.collections.lists.IdTree;
import java.io.File;
import java.io.IOException;

/** Int array allocated through {@link NativeMemory}, with explicit multi-dimensional access. */
public class NativeIntStore implements AutoCloseable {
	/**
	 * Read once per class load; when false, getAt and setAt access whatever address the index
	 * computes to, without any range check.
	 */
	private static final boolean checkBounds = Boolean
			.getBoolean("zendeno.checkDirectBounds");

	private static final int ELEMENT_SIZE = 4;
	private final long length;
	private final int dimensions;

	private long address;
	private final long byteLength;

	/** Fill value 0 will allocate zeroed memory. */
	public NativeIntStore(int dimensions, long length, int fill) {
		this.length = length;
		this.dimensions = dimensions;
		// Size of the whole block, for example 3 dimensions of 10 elements take 3 * 10 * 4 = 120
		// bytes.
		this.byteLength = length * dimensions * ELEMENT_SIZE;

		// Runs before any allocation, so a rejected length or dimension count allocates no native
		// memory.
		checkArguments();

		// A zero length allocates nothing and leaves the address at 0, which close treats as
		// nothing to free.
		if (length > 0) {
			if (fill == 0)
				this.address = NativeMemory.allocateZeroed(byteLength);
			else {
				// Every slot of every dimension gets the fill value, not just dimension 0.
				long n = length * dimensions;
				address = NativeMemory.allocate(byteLength);
				for (long jj = 0; jj < n; jj++)
					NativeMemory.putInt(address + jj * ELEMENT_SIZE, fill);
			}
		}
	}

	/** Allocates the memory and fills it from the given file. */
	public NativeIntStore(int dimensions, long length, File f) throws IOException {
		this.length = length;
		this.dimensions = dimensions;
		this.byteLength = length * dimensions * ELEMENT_SIZE;

		checkArguments();

		// A zero length allocates nothing and does not touch the file.
		if (length > 0) {
			this.address = NativeMemory.allocate(byteLength);
			StoreFacade.load(f, address, byteLength);
		}
	}

	/**
	 * Allocates <code>length</code> times 4 bytes of zeroed native memory,
	 * equivalent to an <code>int[]</code>.
	 * 
	 * @warning To release memory after use call {@link #close()} explicitly,
	 *          or use {@link AutoClosingIntArray}.
	 */
	public NativeIntStore(long length) {
		this(length, 0);
	}

	/**
	 * Allocates a one-dimensional {@link NativeIntStore} filled with the given value.
	 * 
	 * @param fill
	 *            The filling value. 0 will allocate zeroed memory only.
	 * 
	 * @warning To release memory after use call {@link #close()} explicitly,
	 *          or use {@link AutoClosingIntArray}.
	 */
	public NativeIntStore(long length, int fill) {
		this(1, length, fill);
	}

	/** Wraps already allocated native memory. */
	private NativeIntStore(int dimensions, long length, long address) {
		this.length = length;
		this.dimensions = dimensions;
		this.address = address;
		this.byteLength = length * dimensions * ELEMENT_SIZE;

		// This instance takes over the given block; only length and dimensions are checked, never
		// the address.
		checkArguments();
	}

	private void checkArguments() {
		if (length < 0)
			throw new IllegalArgumentException("length: " + length);
		if (dimensions < 1)
			throw new IllegalArgumentException("dimensions: " + dimensions);
	}

	public long save(File f) throws IOException {
		long dif = length * dimensions * ELEMENT_SIZE;
		StoreFacade.save(f, address, dif);
		return dif;
	}

	/** Returns the number of bytes read, like save returns the number written. */
	public long load(File f) throws IOException {
		StoreFacade.load(f, address, byteLength);
		return byteLength;
	}

	public int getAt(int dimension, long index) {
		// Dimensions are interleaved per index: with 2 dimensions, index 3 of dimension 1 starts
		// at byte 2 * 4 * 3 + 1 * 4 = 28.
		long _addr = dimensions * ELEMENT_SIZE * index + dimension
				* ELEMENT_SIZE;

		if (checkBounds) {
			if (_addr < 0)
				throw new IllegalArgumentException("offset: " + _addr);
			// The last valid start is byteLength - 4, so the whole 4-byte int stays inside the
			// block.
			if (_addr > byteLength - ELEMENT_SIZE)
				throw new IllegalArgumentException("offset: " + _addr + " > "
						+ (byteLength - ELEMENT_SIZE) + ", " + dimension + ", "
						+ index + ", " + dimensions + ", " + length);
		}

		return NativeMemory.getInt(address + _addr);
	}

	public void setAt(int dimension, long index, int i) {
		// Same interleaved layout and bounds rule as getAt.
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

		NativeMemory.putInt(address + _addr, i);
	}

	/**
	 * Plain get and set only address dimension 0.
	 */
	public int get(long index) {
		return getAt(0, index);
	}

	public void set(long index, int i) {
		setAt(0, index, i);
	}

	public long length() {
		return length;
	}

	public int dimensions() {
		return dimensions;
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
	public synchronized NativeIntStore resize(long newLength) {
		long nuAddr;
		// An equal length keeps the same block without reallocating.
		if (newLength == length)
			nuAddr = address;
		else if (newLength < length)
			throw new IllegalArgumentException(newLength + " < " + length);
		else
			nuAddr = NativeMemory.reallocate(address, byteLength, newLength
					* dimensions * ELEMENT_SIZE);
		// Zeroing the address hands ownership to the returned instance, so a later close on this
		// one frees nothing.
		address = 0;

		// wrap keeps the subclass, so an AutoClosingIntArray stays auto-closing after a resize.
		return wrap(newLength, nuAddr);
	}

	@Override
	public synchronized void close() {
		// Address 0 means never allocated, already freed or handed over by resize, so repeated
		// close calls are harmless.
		if (address > 0) {
			try {
				NativeMemory.free(address);
			} catch (Throwable th) {
				// Failures while freeing are printed rather than thrown, so close never throws,
				// also when called from a finalizer; the address is still reset.
				th.printStackTrace();
			}
			address = 0;
		}
	}

	/** Creates a new {@link NativeIntStore} of the same dimensions */
	public NativeIntStore subArray(int from, int to) {
		// check early to avoid massive allocs
		if (from < 0 || from >= length)
			throw new ArrayIndexOutOfBoundsException("fromIndexInclusive: "
					+ from + ", " + length);
		if (to < 0 || to > length)
			throw new ArrayIndexOutOfBoundsException("toIndexExclusive: " + to
					+ ", " + length);
		if (to < from)
			throw new ArrayIndexOutOfBoundsException(
					"toIndexExclusive < fromIndexInclusive: " + to + ", "
							+ from);

		// allocate keeps the subclass type and zeroes the block; to equal to from gives an empty
		// store that holds no memory.
		NativeIntStore sub = allocate(to - from);
		if (sub.length > 0)
			NativeMemory.copyMemory(address + dimensions * ELEMENT_SIZE * from,
					sub.address, sub.length * dimensions * ELEMENT_SIZE);
		return sub;
	}

	/** Allocates a zeroed instance of the same dimensions; overridden by subclasses. */
	protected NativeIntStore allocate(long size) {
		return new NativeIntStore(dimensions, size, 0);
	}

	/** Wraps memory in an instance of the same dimensions; overridden by subclasses. */
	protected NativeIntStore wrap(long length, long addr) {
		return new NativeIntStore(dimensions, length, addr);
	}

	public void fill(int i) {
		long n = length;
		long addr = address;
		// Stride skips the other dimensions, so only dimension 0 of each index is filled.
		int stride = dimensions * ELEMENT_SIZE;

		for (long ii = 0; ii < n; ii++)
			NativeMemory.putInt(addr + stride * ii, i);
	}

	public void copyFromList(IdTree buffer) {
		int size = buffer.size();
		if (size > length)
			throw new IllegalArgumentException("array list too large");

		long addr = address;
		int stride = dimensions * ELEMENT_SIZE;

		// Writes into dimension 0 of indices 0 to size - 1; the remaining slots keep their values.
		for (int ii = 0; ii < size; ii++)
			NativeMemory.putInt(addr + stride * ii, buffer.get(ii));
	}

	/** Copies the first <code>size</code> elements of <code>src</code> into this array. */
	public void copyFrom(NativeIntStore src, long size) {
		if (src.dimensions() != dimensions)
			throw new IllegalArgumentException("dimensions must match");
		if (size > length)
			throw new IllegalArgumentException("array list too large");
		if (size > src.length())
			throw new IllegalArgumentException("size larger than initial array");

		long addr = address;
		long stride = dimensions * ELEMENT_SIZE;
		// Copies size * stride bytes from the start of both blocks, so all dimensions of the first
		// size indices are copied.
		NativeMemory.copyMemory(src.address, addr, size * stride);
	}

	public long address() {
		return address;
	}

	/** Creates more automatically closing instances on {@link #allocate(long)}. */
	public static class AutoClosingIntArray extends NativeIntStore {
		public AutoClosingIntArray(int dimensions, long length, int fill) {
			super(dimensions, length, fill);
		}

		public AutoClosingIntArray(long length) {
			super(length);
		}

		public AutoClosingIntArray(long length, int fill) {
			super(length, fill);
		}

		public AutoClosingIntArray(int dimensions, long length,
				long address) {
			super(dimensions, length, address);
		}

		@Override
		protected NativeIntStore allocate(long size) {
			// Fill 0 makes the new block zeroed.
			return new AutoClosingIntArray(dimensions(), size, 0);
		}

		@Override
		protected NativeIntStore wrap(long length, long addr) {
			return new AutoClosingIntArray(dimensions(), length, addr);
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			close();
		}
	}
}
