/*
 * Keeps x/y integer samples in parallel arrays that grow up to 8,000 slots, after which pairwise
 * compaction halves the data so appends can continue. Every append ends in appendSamples, which
 * grows, compacts and then forces growth, in that order. Subclasses decide how a merged pair's x
 * value is computed and may filter samples while reading.
 */
package com.zendeno.core.series;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class models a linear, two-dimensional series of data points, stored in two integer arrays.
 * In addition, this class provides data compaction by interpolation.
 */
public abstract class SampleBuffer {

    public static final int KILO = 1000;

    /**
     * Soft limit: growth stops here unless an append still lacks room after compaction.
     */
    private static final int MAX_CAPACITY = 8000;
    private static final int INITIAL_CAPACITY = 100;
    private static final float GROWTH_FACTOR = 1.5f;

    private Storage storage;

    public static class Storage {
        /**
         * The length of the arrays is the capacity; only the first size elements hold samples.
         */
        private final int[] times;
        private final int[] values;
        /**
         * Appends write into the existing arrays while room remains, so a Storage obtained earlier
         * sees size grow until growth or compaction replaces the object.
         */
        private int size;

        private Storage(int[] times, int[] values, int size) {
            this.times = times;
            this.values = values;
            this.size = size;
        }

        public int[] getTimes() {
            return times;
        }

        public int[] getValues() {
            return values;
        }

        public int getSize() {
            return size;
        }
    }

    //-----------------------------------------------------------------------------------------------------------

    public static int binarySearch(int[] array, int key, int limit) {
        // Searches indices 0 through limit inclusive, so limit is the last valid index. A miss
        // returns -(insertion point + 1): {10, 20, 30} with key 25 and limit 2 gives -3.
        int low = 0;
        int high = limit;

        while (low <= high) {
            int mid = (low + high) / 2;
            int midVal = array[mid];
            if (midVal < key) low = mid + 1;
            else if (midVal > key) high = mid - 1;
            else return mid;
        }

        return (-(low + 1));
    }

    public SampleBuffer() {
        allocate();
    }

    //-----------------------------------------------------------------------------------------------------------

    public Storage getStorage() {
        return storage;
    }

    public void reset() {
        allocate();
    }

    public final void addMillis(int microseconds, int value) {
        // Only y is scaled by 1,000; x passes through unchanged.
        addPoint(microseconds, value * 1000);
    }

    public void addBytes(byte[] ts, int[] ys, int offset) {
        int[] xs = new int[ts.length];
        // Bytes are sign-extended, so -1 stays -1 rather than 255.
        for (int i = 0; i < ts.length; i++) xs[i] = ts[i];
        addSamplesFrom(xs, ys, offset);
    }

    public final void addPoint(int x, int y) {
        addSamples(new int[] { x }, new int[] { y });
    }

    public final void addSamples(int[] xs, int[] ys) {
        addSamplesFrom(xs, ys, 0);
    }

    public final void addSamplesWithOffset(int[] xs, int[] ys, int offset) {
        appendSamples(xs, ys, 0, offset);
    }

    public final void addSamplesFrom(int[] xs, int[] ys, int offsetX) {
        appendSamples(xs, ys, offsetX, 0);
    }

    public synchronized void appendSamples(int[] xs, int[] ys, int offsetX, int offsetY) {
        // n counts xs from offsetX to its end; ys is read from offsetX + offsetY and needs n
        // elements from there.
        int n = xs.length - offsetX;
        // For example, 100 full slots and n = 1 grow to 150. At 8,000 full slots no growth
        // happens; compaction leaves 4,000, and the forced check then finds room.
        ensureCapacity(n, false);
        compact(n); // does nothing if the space is available
        ensureCapacity(n, true); // guarantee that the space is actually available
        System.arraycopy(xs, offsetX, storage.times, storage.size, n);
        System.arraycopy(ys, offsetX + offsetY, storage.values, storage.size, n);
        storage.size += n;
    }

    public void write(DataOutput out) throws IOException {
        Storage oldStorage = storage;
        int size = oldStorage.getSize();
        out.writeInt(size);

        int[] values = oldStorage.getValues();
        int[] times = oldStorage.getTimes();
        for (int i = 0; i < size; i++) {
            // Each sample is written as its value, as a long times 10,000, followed by its x value
            // as an int.
            out.writeLong((long) values[i] * 10000L);
            out.writeInt(times[i]);
        }
    }

    /*
        A sample is always kept while the last kept value is zero; otherwise acceptSample() decides.
    */
    public boolean read(DataInput in, int format) throws IOException {
        // The arrays start at no more than 100 slots and grow by 1.5 plus one, capped at size;
        // with size 500, 100 slots become 151.
        int size = in.readInt();
        if (size < 0) throw new IOException("Invalid sample count: " + size);
        int capacity = Math.min(size, INITIAL_CAPACITY);
        int[] times = new int[capacity];
        int[] values = new int[capacity];
        int sz = 0;
        int prevValue = 0;
        for (int i = 0; i < size; i++) {
            int t = (int) (in.readLong() / 10000);
            int value = in.readInt();
            if (prevValue == 0 || acceptSample(value, prevValue, t)) {
                if (sz == times.length) {
                    int newCapacity = (int) Math.min((long) size, (long) (times.length * GROWTH_FACTOR) + 1);
                    times = Arrays.copyOf(times, newCapacity);
                    values = Arrays.copyOf(values, newCapacity);
                }
                times[sz] = t;
                values[sz] = value;
                sz++;
                prevValue = value;
            }
        }
        // The locals hold the opposite of their names: times gets the long field written from
        // values, and values gets the int written from times, so this argument order puts each
        // back in its original role.
        storage = new Storage(values, times, sz);
        return false;
    }

    /**
     * Subclasses may drop samples while reading; by default every sample is kept.
     */
    protected boolean acceptSample(int newValue, int prevValue, int timestamp) {
        return true;
    }

    protected abstract int interpolate(int i, int[] times, int[] values);

    //-----------------------------------------------------------------------------------------------------------

    private void allocate() {
        // Replaces the storage with fresh empty 100-slot arrays; earlier Storage objects are left
        // as they were.
        storage = new Storage(new int[INITIAL_CAPACITY], new int[INITIAL_CAPACITY], 0);
    }

    private void ensureCapacity(int delta, boolean force) {
        // Grows only when fewer than delta slots are free. Without force, the grown size must fit
        // in MAX_CAPACITY. With force, the new capacity is raised to at least size plus delta,
        // even past the cap.
        if ((storage.values.length - storage.size < delta) && (force || (storage.values.length + delta) <= MAX_CAPACITY)) {
            int oldSizeX[] = storage.times;
            int oldSizeY[] = storage.values;
            int newCapacity = (int) Math.min(MAX_CAPACITY, oldSizeX.length * GROWTH_FACTOR);
            if (force) newCapacity = Math.max(newCapacity, storage.size + delta);

            int xs[] = new int[newCapacity];
            System.arraycopy(oldSizeX, 0, xs, 0, oldSizeX.length);

            int ys[] = new int[newCapacity];
            System.arraycopy(oldSizeY, 0, ys, 0, oldSizeY.length);

            storage = new Storage(xs, ys, storage.size);
        }
    }

    private void compact(int delta) {
        // Pairs (0,1), (2,3) and so on each become one sample, holding the first value and the x
        // value from interpolate. An odd last sample is kept as it is, so 5 samples become 3, and
        // the capacity does not change.
        if (storage.values.length - storage.size >= delta) return;

        int xs[] = storage.times;
        int ys[] = storage.values;

        int newXs[] = new int[storage.times.length];
        int newYs[] = new int[storage.times.length];
        int newCount = 0;

        for (int i = 0; i < storage.size - 1; i += 2) {
            newYs[newCount] = ys[i];
            newXs[newCount] = interpolate(i, xs, ys);
            newCount++;
        }

        if (storage.size % 2 == 1) {
            newYs[newCount] = ys[storage.size - 1];
            newXs[newCount] = xs[storage.size - 1];
            newCount++;
        }

        storage = new Storage(newXs, newYs, newCount);
    }

    public void copyStorageFrom(SampleBuffer series) {
        // Copies the other buffer's storage so that the two buffers stay independent.
        Storage other = series.storage;
        storage = new Storage(other.times.clone(), other.values.clone(), other.size);
    }
}
