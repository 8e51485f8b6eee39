/*
 * Packs longs as a slot count in the high 32 bits and an offset in the low 32, backed by a
 * per-slot count array: lookup grows the array and returns the offset, rank builds such a long,
 * and write/read persist the array.
 */
package com.zendeno.core.memory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntTable {
    private static final long HIGH_SHIFT = 32;
    private int[] counts;

    private long ensureSlots(int size, long offsetSlots) {
        // A zero or negative high half leaves the array untouched and returns the value unchanged.
        int slots = (int) (offsetSlots >> HIGH_SHIFT);
        if (slots > 0) {
            if (counts == null) {
                counts = new int[slots];
                Arrays.fill(counts, size);
            }
            else {
                if (slots > counts.length) {
                    int[] newCounts = new int[slots];
                    System.arraycopy(counts, 0, newCounts, 0, counts.length);
                    // New slots are filled with size; existing entries keep their earlier values.
                    Arrays.fill(newCounts, counts.length, slots, size);
                    counts = newCounts;
                }
            }
            return offsetSlots & 0xFFFFFFFFL;
        }
        return offsetSlots;
    }

    public int lookup(int size, long offsetSlots) {
        return (int) ensureSlots(size, offsetSlots);
    }

    public long rank(int size, int value) {
        // Negative values are read as unsigned, so -1 becomes 0xFFFFFFFF.
        return countUpTo(size, value < 0 ? Bits.UINT_MASK + 1 + value : value);
    }

    private long countUpTo(int size, long value) {
        if (counts == null) {
            return value;
        }
        long result = 0;
        // Stops at the first count above size: counts [3,5,9] with size 5 give 2, so value 7
        // returns 7 + (2 << 32).
        for (int i = 0; i < counts.length && counts[i] <= size; i++) {
            result++;
        }
        return value + (result << HIGH_SHIFT);
    }

    public boolean hasData() {
        return counts != null;
    }

    public void write(DataOutput out) throws IOException {
        if (counts == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(counts.length);
            for (int count:counts) {
                out.writeInt(count);
            }
        }
    }

    public void read(DataInput in) throws IOException {
        int length = in.readInt();
        // A stored length of 0 leaves counts as it was.
        if (length > 0) {
            counts = new int[length];
            for (int i = 0; i < length; i++) {
                counts[i] = in.readInt();
            }
        }
    }
}
