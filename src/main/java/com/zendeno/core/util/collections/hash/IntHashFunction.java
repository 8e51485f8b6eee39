/*
 * Pluggable int hash; LongArrayList applies it to a folded long before choosing a slot.
 */
package com.zendeno.core.util.collections.hash;

public interface IntHashFunction {
	int hash(int value);
}
