/*
 * Unsigned 32-bit conversions between ints and shifted longs, plus a power-of-two exponent check.
 */
package com.zendeno.core.memory;

public class Bits {
    static final long UINT_MASK = 0xFFFFFFFFL;

    public static int shiftToInt(long value, int shift) {
        long shifted = value >> shift;
        // Bits above the low 32 clamp the result to 0xFFFFFFFF, returned as -1.
        if ((shifted & ~UINT_MASK) > 0) {
            shifted = UINT_MASK;
        }
        return (int)(shifted & UINT_MASK);
    }

    public static long shiftToLong(int value, int shift) {
        return ((long)value & UINT_MASK) << shift;
    }
    public static int log2(int value) {
        int result = 0;
        int v = value;

        // 8 gives 3; 12 halves to odd 3 and throws.
        while (v > 1) {
            if (v % 2 > 0) {
                throw new IllegalArgumentException("alignment: " + v);
            }
            v >>>= 1;
            result += 1;
        }
        return result;
    }
}
