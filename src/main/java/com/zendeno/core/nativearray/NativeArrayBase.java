package com.zendeno.core.nativearray;

import com.zendeno.core.memory.Bits;
import com.zendeno.core.memory.IntTable;
import com.zendeno.core.util.io.IoUtils;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Common base for indexed access of long values, stored with an index offset and a value shift.
 *  The factory methods select the backend implementation by parameter. */
public abstract class NativeArrayBase implements AutoCloseable {
	/**
	 * 2^32 - 1, the largest value a 4-byte element holds when read as unsigned.
	 */
	protected final static long UNSIGNED_INT_MAX = 0xffffffffL;

	/** Offset for index mangling. */
	protected final int offset;
	/** Length of the array. */
	protected final int length;
	/** Shift for power-of-two value granularity. */
	protected final int shift;

	/** Implies access without shifting. */
	protected abstract long getRaw(int i);
	/** Implies access without shifting. */
	protected abstract void setRaw(int i, long value);

	/** Access the array. */
	public long get(int i) {
		// Index i maps to slot i - offset; the stored value is shifted back, so with shift 3 a
		// stored 5 reads as 40.
		return getRaw(i - offset) << shift;
	}

	/** See {@link #get(int)}. */
	public void set(int i, long v) {
		// The unsigned shift drops the low shift bits: with shift 3, 43 is stored as 5 and read
		// back as 40.
		setRaw(i - offset, v >>> shift);
	}

	/** Constructor to initialize fields. */
	protected NativeArrayBase(int offset, int length, int shift) {
		this.offset = offset;
		this.length = length;
		this.shift = shift;
	}

	/** Uses 8 byte elements if <code>max / minimumGranularity</code> exceeds the unsigned int range,
	 *  else 4 byte elements shifted by the granularity. */
	public static NativeArrayBase create(int offset, int length, long max,
			int minimumGranularity) {
		// Integer division: max 2^34 with granularity 4 gives 2^32, above the limit, so 8-byte
		// elements; granularity 8 gives 2^31, which fits in 4 bytes. A granularity of 0 throws
		// ArithmeticException.
		if (max / minimumGranularity > UNSIGNED_INT_MAX)
			return createPacked(offset, length, 8, 1, true);
		else
			return createPacked(offset, length, 4, minimumGranularity, true);
	}

	/** Creates an array whose values are translated through an {@link IntTable}. Don't forget to close after use. */
	public static NativeArrayBase createMapped(int offset, int length, int minimumGranularity) {
		// The granularity reaches the array as the shift via Bits.log2.
		return new MapPackedArray(offset, length, Bits.log2(minimumGranularity));
	}

	/** Creates an array of 4 or 8 byte elements.
	 *
	 * @param offset An array offset subtracted from each index.
	 * @param length The number of elements.
	 * @param elementSize 4 or 8 bytes.
	 * @param minimumGranularity The stepping for values. Must be a power of two.
	 * @param ownmem Selects {@link NativeIntArray} instead of {@link IntPackedArray} for 4 byte elements.
	 */
	public static NativeArrayBase createPacked(int offset, int length, int elementSize,
			int minimumGranularity, boolean ownmem) {
		int bT = Bits.log2(minimumGranularity);
		// Only 4-byte elements accept a shift; 8-byte elements require a granularity whose log2 is
		// 0.
		if (elementSize == 4)
			return ownmem ? new NativeIntArray(offset, length, bT) : new IntPackedArray(offset, length, bT);
		else if (bT > 0)
			throw new IllegalArgumentException("shift for long values");
		else
			return new NativeLongArray(offset, length);
	}

	/** Determines the capacity of the underlying storage. */
	public long capacity() {
		// The base class supports neither capacity nor clear; subclasses that do override them.
		throw new UnsupportedOperationException();
	}

	/** Resets contents, but not the capacity. */
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** Close any running storage. Just don't use after this. */
	@Override
	public void close() {
	}

	/** Creates a {@link SparseIntArray}. */
	public static NativeArrayBase createSparse(int offset, int length,
			int shift) {
		return new SparseIntArray(offset, length, shift);
	}

	// -----------------------------------------------------
	//
	//     stubs
	//
	// -----------------------------------------------------

	public void save(File f) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void load(File f) throws IOException {
		throw new UnsupportedOperationException();
	}

	/** Creates the native view of the array for native routines and returns its address. */
	public long allocate() {
		throw new UnsupportedOperationException();
	}

	/** Frees the native view created by {@link #allocate()}. */
	public void free() {
		throw new UnsupportedOperationException();
	}

	// -----------------------------------------------------
	//
	//     implementations
	//
	// -----------------------------------------------------

	/** Stores the shifted values as ints in a {@link NativeIntStore}. */
	private static class IntPackedArray extends NativeArrayBase {
		private final NativeIntStore backing;

		protected IntPackedArray(int offset, int length,
				int shift) {
			super(offset, length, shift);

			// The auto-closing store frees its memory when collected, even if close is never
			// called.
			backing = new NativeIntStore.AutoClosingIntArray(length);
		}

		@Override
		protected long getRaw(int i) {
			return backing.get(i) & UNSIGNED_INT_MAX;
		}

		@Override
		protected void setRaw(int i, long l) {
			// The cast keeps only the low 32 bits of the shifted value.
			backing.set(i, (int) l);
		}

		@Override
		public void close() {
			backing.close();
		}

		@Override
		public void save(File f) throws IOException {
			backing.save(f);
		}

		@Override
		public void load(File f) throws IOException {
			backing.load(f);
		}
	}

	/** Stores ints in a {@link NativeIntStore}, translated through an {@link IntTable}. */
	private static class MapPackedArray extends NativeArrayBase {
		private final IntTable map;
		private final NativeIntStore backing;

		protected MapPackedArray(int offset, int length,
				int shift) {
			super(offset, length, shift);
			map = new IntTable();

			backing = new NativeIntStore.AutoClosingIntArray(length);
		}

		@Override
		protected long getRaw(int i) {
			return map.rank(i, backing.get(i));
		}

		@Override
		protected void setRaw(int i, long l) {
			backing.set(i, map.lookup(i, l));
		}

		@Override
		public void close() {
			backing.close();
		}

		@Override
		public void save(File f) throws IOException {
			backing.save(f);
			// Append mode places the map after the array bytes already in the file.
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f, true)));
			map.write(dos);
			dos.close();
		}

		@Override
		public void load(File f) throws IOException {
			// The returned byte count is where the map starts; skipFully must skip exactly that
			// many bytes, or the file is too short.
			long seek = backing.load(f);

			FileInputStream fis = new FileInputStream(f);
			if (IoUtils.skipFully(fis, seek) != seek)
			    throw new IOException("could not seek " + seek + " in " + f);
			DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
			map.read(dis);
			// Closing the outer stream closes the FileInputStream too.
			dis.close();
		}
	}
}
