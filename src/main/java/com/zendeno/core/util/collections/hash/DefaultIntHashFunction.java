package com.zendeno.core.util.collections.hash;

/**
 * The identity hash: an int is its own hash code.
 */
public class DefaultIntHashFunction implements IntHashFunction {
	public static final IntHashFunction INSTANCE = new DefaultIntHashFunction();

	@Override
	public int hash(int value) {
		// Consecutive ids get consecutive hashes, and so neighbouring table slots.
		return value;
	}
}
