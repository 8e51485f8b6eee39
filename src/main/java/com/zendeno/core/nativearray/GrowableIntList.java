package com.zendeno.core.nativearray;

import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.errors.Exceptions;
import com.zendeno.core.util.collections.lists.AbstractIntList;

/** Growable int list backed by a {@link NativeIntStore}. Grows either by a factor or by fixed chunks. */
public class GrowableIntList extends AbstractIntList {
	private static final int MODE_FACTOR = 0;
	private static final int MODE_CHUNK = 1;

	/** Default growth factor. */
	public static final double DEFAULT_GROWTH_FACTOR = 1.0d;

	/** Default initial capacity. */
	public static final int DEFAULT_CAPACITY = 10;

	/** Default growth chunk size. */
	public static final int DEFAULT_CHUNK = 10;

	/** The backing array. */
	private transient NativeIntStore array;

	/** The current size of the existing elements. */
	private int size;

	/** Defines which of the following fields to use to determine the growth. */
	private int growthMode;

	/** The used growth rate. */
	private double growthFactor;

	/** The used growth chunk size. */
	private int growthChunk;

	private GrowableIntList(int capacity, int growthMode,
			double growthFactor, int growthChunk) {
		if (capacity < 0) Exceptions.invalidArgument("capacity", String.valueOf(capacity));
		if (growthFactor < 0) Exceptions.invalidArgument("growthFactor",
				String.valueOf(growthFactor));
		if (growthChunk < 0) Exceptions.invalidArgument("growthChunk", String.valueOf(growthChunk));
		// A capacity of 0 allocates no native memory; the first add grows it through
		// computeCapacity.
		this.array = new NativeIntStore(capacity);
		this.size = 0;

		this.growthMode = growthMode;
		this.growthFactor = growthFactor;
		this.growthChunk = growthChunk;
	}

	/**
	 * Creates a list with {@value #DEFAULT_CAPACITY} capacity and
	 * {@value #DEFAULT_GROWTH_FACTOR} growth factor.
	 */
	public GrowableIntList() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Creates a list from the elements of the given collection in the given
	 * order.
	 */
	public GrowableIntList(IntCollection c) {
		// Capacity matches the collection size exactly, so addAll does not need to grow.
		this(c.size());
		addAll(c);
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return size;
	}

	/**
	 * Creates a list with the given capacity and
	 * {@value #DEFAULT_GROWTH_FACTOR} growth factor.
	 */
	public GrowableIntList(int capacity) {
		this(capacity, DEFAULT_GROWTH_FACTOR);
	}

	/**
	 * Creates a list with the given capacity and given growth factor.
	 */
	public GrowableIntList(int capacity, double growthFactor) {
		this(capacity, MODE_FACTOR, growthFactor, DEFAULT_CHUNK);
	}

	/** Creates a list that grows in the increment size. */
	public GrowableIntList(int capacity, int growthChunk) {
		this(capacity, MODE_CHUNK, DEFAULT_GROWTH_FACTOR, growthChunk);
	}

	/** Gives the new capacity in terms of the current one. */
	private int computeCapacity(int minCapacity) {
		long basecap = array.length();

		// Factor mode turns 10 into 10 * (1 + 1.0) = 20, chunk mode turns 10 into 10 + 10 = 20;
		// from capacity 0 factor mode stays 0, which the minimum below corrects.
		int nuCap = growthMode == MODE_FACTOR ? (int) (basecap * (1d
				+ growthFactor)) : (int) basecap + growthChunk;

		if (nuCap < minCapacity) // happens easily with inserts to larger index
									// where length << position
			nuCap = minCapacity;

		return nuCap;
	}

	/**
	 * Ensures that the list fits at least <code>requiredCapacity</code> elements.
	 */
	public int ensureCapacity(int requiredCapacity) {
		// Only grows; smaller requests keep the array and return the argument unchanged.
		if (requiredCapacity > array.length()) {
			requiredCapacity = computeCapacity(requiredCapacity);

			NativeIntStore chOld = array;
			NativeIntStore ch = new NativeIntStore(requiredCapacity);
			// Only the size used elements are copied, the rest of the new block stays zeroed; the
			// old block is freed only after the copy.
			ch.copyFrom(chOld, size);
			chOld.close();
			array = ch;
		}
		// Returns the grown capacity, or the argument as given when no growth was needed.
		return requiredCapacity;
	}

	/** Gives the current capacity, according to {@link NativeIntStore#length()}. */
	public int capacity() {
		return (int) array.length();
	}

	/** {@inheritDoc} */
	@Override
	public int get(int i) {
		// Bounds are checked against size, not capacity.
		if (i < 0 || i >= size) Exceptions.indexOutOfBounds(i, 0, size - 1);
		return array.get(i);
	}

	/** {@inheritDoc} */
	@Override
	public int set(int i, int e) {
		if (i < 0 || i >= size) Exceptions.indexOutOfBounds(i, 0, size - 1);
		int ret = array.get(i);
		array.set(i, e);
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public boolean add(int e) {
		// Growing first keeps the write at index size inside the block.
		ensureCapacity(size + 1);
		array.set(size, e);
		size++;
		return true;
	}

	/** Frees the native block once the list is no longer reachable. */
	@Override
	protected void finalize() throws Throwable {
		try {
			array.close();
		} finally {
			super.finalize();
		}
	}
}
