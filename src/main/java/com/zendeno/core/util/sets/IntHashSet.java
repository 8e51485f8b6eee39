/*
 * Stores distinct ints in an open-addressed table kept in a NativeIntStore, and resolves
 * collisions by double hashing. Each add first calls ensureCapacity. When size + 1 reaches
 * threshold, that method computes a larger prime length, asks the optional CapacityPolicy, and
 * rehashes every value into a fresh store before closing the old one. add and contains walk the
 * same probe sequence. Values are never removed, so an empty slot always ends a search and no
 * deleted markers are needed. The store is released by close, or by finalize in
 * AutoClosingIntHashSet.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.nativearray.NativeIntStore;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.hash.DefaultIntHashFunction;
import com.zendeno.core.util.collections.hash.IntHashFunction;
import com.zendeno.core.util.collections.hash.Primes;
import com.zendeno.core.util.collections.sets.AbstractIntSet;
import com.zendeno.core.util.collections.sets.VisitedSet;
import com.zendeno.core.util.collections.errors.Exceptions;
import com.zendeno.core.util.collections.hash.IntMath;

/*
 * Int hash set based on open addressing and double hashing.
 * 
 * The table is kept in a NativeIntStore; Integer.MIN_VALUE marks an empty
 * slot and therefore cannot be stored in the set.
 */
class IntHashSet extends AbstractIntSet implements VisitedSet, AutoCloseable {
	/**
	 * Thrown by ensureCapacity before threshold or table change, so after it the set keeps its old
	 * table and contents.
	 */
	public static class HashSetFullException extends RuntimeException {
	}

	/**
	 * Receives the prime table length a growth would produce; returning false makes that growth
	 * throw HashSetFullException.
	 */
	public static interface CapacityPolicy {
		boolean allows(int size);
	}

	private static final int MODE_FACTOR = 0;
	private static final int MODE_CHUNK = 1;
	private static final int MODE_FACTOR_DEFAULT = MODE_FACTOR;

	public static final double DEFAULT_GROWTH_FACTOR = 1;
	public static final int DEFAULT_GROWTH_CHUNK = 10;

	public static final int DEFAULT_CAPACITY = 11;
	public static final double DEFAULT_LOAD_FACTOR = 0.75;

	private IntHashFunction hashFunction;
	private int size;
	private transient NativeIntStore table;
	private int growthMode; // Use fixed growth factor or fixed chunk?
	private double growthFactor;
	private int growthChunk;
	private double loadFactor;
	/**
	 * Element count at which the next add grows the table: round(loadFactor * table length), e.g.
	 * 11 slots at 0.75 give 8.
	 */
	private int threshold;
	private CapacityPolicy capacityPolicy;

	private IntHashSet(IntHashFunction hashFunction, int capacity, int growthMode, double growthFactor,
			int growthChunk, double loadFactor) {
		if (hashFunction == null)
			Exceptions.nullArgument("hash function");
		if (capacity < 0)
			Exceptions.negativeArgument("capacity", String.valueOf(capacity));
		if (growthFactor <= 0.0)
			Exceptions.nonPositiveArgument("growthFactor", String.valueOf(growthFactor));
		if (growthChunk <= 0)
			Exceptions.nonPositiveArgument("growthChunk", String.valueOf(growthChunk));
		if (loadFactor <= 0.0)
			Exceptions.nonPositiveArgument("loadFactor", String.valueOf(loadFactor));

		this.hashFunction = hashFunction;
		int nearestPrime = Primes.nextPrime(capacity);
		synchronized (this) {
			// Integer.MIN_VALUE is the store's fill value, the same marker every probe reads as an
			// empty slot.
			this.table = new NativeIntStore(1, nearestPrime, Integer.MIN_VALUE);
		}
		this.size = 0;
		// Derived from the prime length, not from the requested capacity.
		this.threshold = (int) Math.round(loadFactor * nearestPrime);
		this.growthMode = growthMode;
		this.growthFactor = growthFactor;
		this.growthChunk = growthChunk;
		this.loadFactor = loadFactor;
	}

	private IntHashSet(int capacity, int growthMode, double growthFactor, int growthChunk, double loadFactor) {
		this(DefaultIntHashFunction.INSTANCE, capacity, growthMode, growthFactor, growthChunk, loadFactor);
	}

	public IntHashSet() {
		this(DEFAULT_CAPACITY);
	}

	public IntHashSet(IntCollection collection) {
		this();
		addAll(collection);
	}

	public IntHashSet(int[] ints) {
		// Starts at the default capacity and grows through add, so duplicates in the array are
		// stored once and Integer.MIN_VALUE throws.
		this();
		for (int i = 0; i < ints.length; i++)
			add(ints[i]);
	}

	public IntHashSet(int capacity) {
		this(capacity, DEFAULT_LOAD_FACTOR);
	}

	public IntHashSet(double loadFactor) {
		this(DEFAULT_CAPACITY, loadFactor);
	}

	public IntHashSet(int capacity, double loadFactor) {
		this(capacity, MODE_FACTOR_DEFAULT, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	public IntHashSet(int capacity, double loadFactor, double growthFactor) {
		this(capacity, MODE_FACTOR, growthFactor, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	/**
	 * These overloads differ only in the last parameter's type. new IntHashSet(11, 0.75, 2) picks
	 * this chunk constructor, while 2.0 picks the growth-factor one.
	 */
	public IntHashSet(int capacity, double loadFactor, int growthChunk) {
		this(capacity, MODE_CHUNK, DEFAULT_GROWTH_FACTOR, growthChunk, loadFactor);
	}

	public IntHashSet(IntHashFunction hashFunction) {
		this(hashFunction, DEFAULT_CAPACITY);
	}

	public IntHashSet(IntHashFunction hashFunction, int capacity) {
		this(hashFunction, capacity, DEFAULT_LOAD_FACTOR);
	}

	public IntHashSet(IntHashFunction hashFunction, double loadFactor) {
		this(hashFunction, DEFAULT_CAPACITY, loadFactor);
	}

	public IntHashSet(IntHashFunction hashFunction, int capacity, double loadFactor) {
		this(hashFunction, capacity, MODE_FACTOR_DEFAULT, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	public IntHashSet(IntHashFunction hashFunction, int capacity, double loadFactor, double growthFactor) {
		this(hashFunction, capacity, MODE_FACTOR, growthFactor, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	public IntHashSet(IntHashFunction hashFunction, int capacity, double loadFactor, int growthChunk) {
		this(hashFunction, capacity, MODE_CHUNK, DEFAULT_GROWTH_FACTOR, growthChunk, loadFactor);
	}

	public IntHashSet setCapacityPolicy(CapacityPolicy capacityPolicy) {
		this.capacityPolicy = capacityPolicy;
		return this;
	}

	private synchronized void ensureCapacity(int capacity) {
		if (capacity >= threshold) {
			int newCapacity;
			if (growthMode == MODE_FACTOR) {
				// With 11 slots, the default factor 1 gives 22 before prime rounding; MODE_CHUNK
				// with the default chunk 10 gives 21.
				newCapacity = (int) (this.table.length() * (1 + growthFactor)); // Long
																				// length()
																				// will
																				// definitely
																				// fit
																				// into
																				// int
			} else {
				newCapacity = (int) (this.table.length() + growthChunk);
			}
			// If the grown length still cannot hold capacity elements under the load factor, it is
			// raised to capacity / loadFactor, e.g. 30 required at 0.75 gives 40.
			if (newCapacity * loadFactor < capacity) {
				newCapacity = (int) Math.round(capacity / loadFactor);
			}
			int nearestPrime = Primes.nextPrime(newCapacity);

			// Checked before threshold or the table changes, so a refused growth leaves the set
			// fully usable.
			if (capacityPolicy != null && !capacityPolicy.allows(nearestPrime)) {
				throw new HashSetFullException();
			}

			threshold = (int) Math.round(loadFactor * nearestPrime);

			NativeIntStore newHashtable = new NativeIntStore(1, nearestPrime, Integer.MIN_VALUE);

			// Values in the old table are already distinct, so each rehash probe only looks for an
			// empty slot and skips the equality test that add makes.
			for (int i = 0; i < this.table.length(); i++) {
				int value = this.table.get(i);
				if (value != Integer.MIN_VALUE) {
					int hash = IntMath.nonNegative(hashFunction.hash(value));
					int bucket = hash % nearestPrime;
					if (newHashtable.get(bucket) == Integer.MIN_VALUE) {
						newHashtable.set(bucket, value);
					} else {
						int incr = 1 + hash % (nearestPrime - 2); // 1 <= incr
																	// <=
																	// nearestPrime-2
						for (;;) {
							bucket -= incr;
							if (bucket < 0) {
								bucket += nearestPrime;
							}
							if (newHashtable.get(bucket) == Integer.MIN_VALUE) {
								newHashtable.set(bucket, value);
								break;
							}
						}
					}
				}
			}

			// The old store is closed only after every value has been copied into the new one.
			this.table.close();
			this.table = newHashtable;
		}
	}

	@Override
	public boolean add(int value) {
		if (value == Integer.MIN_VALUE)
			throw new IllegalArgumentException("cannot hold " + Integer.MIN_VALUE);
		// Growth is decided on size + 1 before the duplicate check. So adding a value already
		// present can still grow the table or throw HashSetFullException.
		ensureCapacity(size + 1);
		int tableLength = (int) this.table.length();
		int hash = IntMath.nonNegative(hashFunction.hash(value));
		// With 11 slots and a hash of 25, the home bucket is 3 and the step is 1 + 25 % 9 = 8. The
		// probes then visit 3, 6, 9, 1, 4, moving backward and wrapping past 0.
		int bucket = hash % tableLength;
		int target = this.table.get(bucket);
		if (target == Integer.MIN_VALUE) {
			this.table.set(bucket, value);
			size += 1;
			return true;
		} else if (target == value) {
			return false;
		} else {
			// On a prime length the step lies in 1 to length - 2 and shares no factor with the
			// length, so the backward walk can reach every slot. The loop ends only at a match or
			// at an empty slot, so it relies on at least one slot being empty.
			int incr = 1 + hash % (tableLength - 2); // 1 <= incr <=
														// NearestPrime-2
			for (;;) {
				bucket -= incr;
				if (bucket < 0) {
					bucket += tableLength;
				}
				int candidate = this.table.get(bucket);
				if (candidate == Integer.MIN_VALUE) {
					this.table.set(bucket, value);
					size += 1;
					return true;
				}
				if (candidate == value)
					return false;
			}
		}
	}

	@Override
	public IntIterator iterator() {
		return new IntIterator() {
			// The slot count is read once when the iterator is made, and values come back in slot
			// order, not insertion order.
			int size = (int) table.length();
			// next always points at the next occupied slot, or at size when none is left, so
			// hasNext is a single comparison.
			int next = skipEmpty(0);
			int current = -1;

			int skipEmpty(int pos) {
				while (pos < size && table.get(pos) == Integer.MIN_VALUE)
					pos += 1;
				return pos;
			}

			@Override
			public boolean hasNext() {
				return next < size;
			}

			@Override
			public int next() {
				if (!hasNext())
					Exceptions.noSuchElement();

				current = next;
				next = skipEmpty(next + 1);
				return table.get(current);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public void trim() {
		// The table is never shrunk.
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public void clear() {
		// The current length and threshold are kept; only the contents are reset.
		this.size = 0;
		table.fill(Integer.MIN_VALUE);
	}

	@Override
	public boolean contains(int value) {
		int tableLength = (int) this.table.length();
		int hash = IntMath.nonNegative(hashFunction.hash(value));
		int bucket = hash % tableLength;
		int target = this.table.get(bucket);
		// An empty home slot means the value is absent. contains(Integer.MIN_VALUE) always returns
		// false, since that value matches only empty slots, and those end the search.
		if (target == Integer.MIN_VALUE) {
			return false;
		} else if (target == value) {
			return true;
		} else {
			int incr = 1 + hash % (tableLength - 2); // 1 <= incr <=
														// NearestPrime-2
			for (;;) {
				bucket -= incr;
				if (bucket < 0) {
					bucket += tableLength;
				}
				int candidate = this.table.get(bucket);
				if (candidate == Integer.MIN_VALUE) {
					return false;
				}
				if (candidate == value)
					return true;
			}
		}
	}

	@Override
	public int hashCode() {
		// Adds up occupied slots with int wraparound. The sum does not depend on slot positions,
		// so equal contents give the same hash at any table length.
		int result = 0;
		for (int i = 0, n = (int) this.table.length(); i < n; i++) {
			if (this.table.get(i) != Integer.MIN_VALUE) {
				result += this.table.get(i);
			}
		}
		return result;
	}

	@Override
	public boolean remove(int value) {
		// With no removal, the probe chains that add builds are never broken.
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] toArray(int[] destination) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void close() {
		if (this.table != null)
			this.table.close();
	}

	/**
	 * Mirrors every IntHashSet constructor, including the private full-argument ones that a nested
	 * class may call, and closes the store from finalize when collected.
	 */
	static class AutoClosingIntHashSet extends IntHashSet {

		AutoClosingIntHashSet(IntHashFunction hashFunction, int capacity, int growthMode,
				double growthFactor, int growthChunk, double loadFactor) {
			super(hashFunction, capacity, growthMode, growthFactor, growthChunk, loadFactor);
		}

		AutoClosingIntHashSet(int capacity, int growthMode, double growthFactor, int growthChunk, double loadFactor) {
			super(capacity, growthMode, growthFactor, growthChunk, loadFactor);
		}

		AutoClosingIntHashSet() {
			super();
		}

		AutoClosingIntHashSet(IntCollection collection) {
			super(collection);
		}

		AutoClosingIntHashSet(int[] ints) {
			super(ints);
		}

		AutoClosingIntHashSet(int capacity) {
			super(capacity);
		}

		AutoClosingIntHashSet(double loadFactor) {
			super(loadFactor);
		}

		AutoClosingIntHashSet(int capacity, double loadFactor) {
			super(capacity, loadFactor);
		}

		AutoClosingIntHashSet(int capacity, double loadFactor, double growthFactor) {
			super(capacity, loadFactor, growthFactor);
		}

		AutoClosingIntHashSet(int capacity, double loadFactor, int growthChunk) {
			super(capacity, loadFactor, growthChunk);
		}

		AutoClosingIntHashSet(IntHashFunction hashFunction) {
			super(hashFunction);
		}

		AutoClosingIntHashSet(IntHashFunction hashFunction, int capacity) {
			super(hashFunction, capacity);
		}

		AutoClosingIntHashSet(IntHashFunction hashFunction, double loadFactor) {
			super(hashFunction, loadFactor);
		}

		AutoClosingIntHashSet(IntHashFunction hashFunction, int capacity, double loadFactor) {
			super(hashFunction, capacity, loadFactor);
		}

		AutoClosingIntHashSet(IntHashFunction hashFunction, int capacity, double loadFactor,
				double growthFactor) {
			super(hashFunction, capacity, loadFactor, growthFactor);
		}

		AutoClosingIntHashSet(IntHashFunction hashFunction, int capacity, double loadFactor,
				int growthChunk) {
			super(hashFunction, capacity, loadFactor, growthChunk);
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			close();
		}

	}

}
