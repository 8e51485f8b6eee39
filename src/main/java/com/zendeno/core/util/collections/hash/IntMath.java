package com.zendeno.core.util.collections.hash;

public class IntMath {
	/** Clears the sign bit, so the result can be taken modulo a table length. */
	public static int nonNegative(int value) {
		// For example, -1 becomes 2147483647 and Integer.MIN_VALUE becomes 0.
		return value & 0x7fffffff;
	}
}
