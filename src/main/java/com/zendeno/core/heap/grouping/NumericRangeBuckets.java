/*
 * Groups counts into ranges whose lower bounds run 1, 2, 5 times a power of ten: toGroupKey picks
 * the lower bound and groupLabel asks groupFor for the upper bound. E.g. 37 has base 10 and delta
 * 3, so its key is 20 and its label reads 20-49 with the plural suffix.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.decode.HeapAnalysisSession;

public class NumericRangeBuckets extends BaseGrouping {
    public NumericRangeBuckets(long rootSetCount, HeapAnalysisSession session) {
        super(rootSetCount, session);
    }

    @Override
    protected String groupLabel(String suffix, Long i) {
        // Keys 0 and 1 get single-value labels; other keys become a range ending at groupFor.
        if (i == 0) {
            return i + " " + suffix + "s";
        }
        if (i == 1) {
            return i + " " + suffix;
        }
        return i + "-" + groupFor(i) + " " + suffix + "s";
    }

    /*
       0, 1, 2, 5, 10, 20, 50, 100, 200, 500
     */
    @Override
    protected long toGroupKey(long value) {
        if (value == 0) {
            return 0;
        }

        // base is the largest power of ten not greater than value
        long base = powerOfTen(value);

        int delta = (int) (value / base);

        if (delta >= 5) {
            return 5 * base;
        }
        if (delta >= 2) {
            return 2 * base;
        }
        return base;
    }

    private long groupFor(long count) {
        if (count == 0) {
            return 0;
        }

        // base is the largest power of ten not greater than count
        long base = powerOfTen(count);

        int delta = (int) (count / base);

        // The upper bound is one below the next lower bound: 5 gives 9, 20 gives 49, 100 gives
        // 199.
        if (delta >= 5) {
            return 10 * base - 1;
        }
        if (delta >= 2) {
            return 5 * base - 1;
        }
        return 2 * base - 1;
    }

    private static long powerOfTen(long v) {
        long power = 1;
        for (long val = v; val >= 10; val /= 10) {
            power *= 10;
        }
        return power;
    }
}
