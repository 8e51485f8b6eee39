/*
 * Checks arguments in Java, then hands store addresses to native sort and search routines
 * registered in the static block. A native sort returning false, when it cannot get working
 * memory, becomes a RuntimeException.
 */
package com.zendeno.core.nativearray;

import com.zendeno.core.util.NativeMethods;

class NativeSorter implements NativeArrays.SortBackend {
	static {
		NativeMethods.register(NativeSorter.class, 3);
	}
	
	private static native boolean sort(long keys, long values, int offset, int count);
	private static native boolean sortDesc(long keys, long values, int offset, int count);
	private static native long binarySearch(long address, long offset, long length, int val);
	
	@Override
	public long binarySearch(NativeIntStore ints, int val) {
		// Searches the whole store from index 0.
		return binarySearch(ints.address(), 0, ints.length(), val);
	}
	
	@Override
	public void sortDescending(NativeLongStore longs, NativeIntStore ints) {
		if(longs.length() != ints.length()) {
			throw new IllegalArgumentException("length different");
		}
		if(longs.dimensions() != 1 || ints.dimensions() != 1) {
			throw new IllegalArgumentException("dimension not 1");
		}
		if(!sortDesc(longs.address(), ints.address(), 0, (int) longs.length())) {
			throw new RuntimeException("could not allocate native memory for sorting");
		}
	}
	
	@Override
	public void sortRange(NativeIntStore ints, NativeIntStore others, int offset, int count) {
		if(ints.length() != others.length()) {
			throw new IllegalArgumentException("length different");
		}
		if(ints.dimensions() != 1 || others.dimensions() != 1) {
			throw new IllegalArgumentException("dimension not 1");
		}
		// offset must name an existing entry, so a store of length 0 is rejected even with count
		// 0.
		if(offset < 0 || offset > ints.length()-1) {
			throw new IllegalArgumentException("offset out of bounds");
		}
		// E.g. length 10, offset 8, count 3 gives 11 > 10 and is rejected.
		if(count < 0 || offset+count > ints.length()) {
			throw new IllegalArgumentException("length out of bounds");
		}
		if(!sort(ints.address(), others.address(), offset, count)) {
		    throw new RuntimeException("could not allocate native memory for sorting");
		}
	}
}
