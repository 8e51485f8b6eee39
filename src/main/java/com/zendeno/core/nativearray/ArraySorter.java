/*
 * Sorts an int store ascending, or a long key store descending, and permutes a parallel int store
 * in step so each pair keeps matching indices. Ranges wider than chunkLimit are split with a
 * three-way quicksort partition. Pieces below insertionLimit are insertion-sorted, and every piece
 * in between is finished by a byte-wise LSD radix sort through transfer stores sized to that
 * piece. The quicksort recurses into the smaller side and loops on the larger one. A binary search
 * over the ascending int order is also provided.
 */
package com.zendeno.core.nativearray;

class ArraySorter implements NativeArrays.SortBackend {
	/**
	 * Ranges whose right minus left is below this, so at most 12 entries, are insertion-sorted.
	 */
	private static final int insertionLimit = 12;
	/**
	 * Only ranges with right minus left above this are partitioned; anything from insertionLimit
	 * up to here goes straight to radix sort, so a radix transfer store never needs more than
	 * chunkLimit+1 entries.
	 */
	private static final int chunkLimit = 1000000;
	
	/**
	 * Sorts the whole store ascending; others is permuted the same way and must be at least as
	 * long as values.
	 */
	public static void sort(NativeIntStore values, NativeIntStore others) {
		quickSort(values, others, 0, (int) values.length()-1);
	}
	
	@Override
	public void sortDescending(NativeLongStore stores, NativeIntStore stores2) {
		quickSortPairs(stores, stores2, null, null, 0, (int) (stores.length()-1));
	}
	
	/**
	 * Same as sortDescending, but every radix sort reuses the given transfer stores; they are
	 * written from index 0 and need room for the largest radix-sorted piece.
	 */
	public void sortPairs(NativeLongStore stores, NativeIntStore stores2, NativeLongStore keyTransferFactory, NativeIntStore valueTransferFactory) {
		quickSortPairs(stores, stores2, keyTransferFactory, valueTransferFactory, 0, (int) (stores.length()-1));
	}

	@Override
	public void sortRange(NativeIntStore values, NativeIntStore others, int off, int len) {
		// A len of 0 gives right below left, so the loop body never runs.
		quickSort(values, others, off, off+len-1);
	}
	
	private static void swap(NativeIntStore values, NativeIntStore others, int right, int left) {
		int v = values.get(right);
		values.set(right, values.get(left));
		values.set(left, v);
		v = others.get(right);
		others.set(right, others.get(left));
		others.set(left, v);
	}
	
	private static void swapKeys(NativeLongStore keys, NativeIntStore values, int right, int left) {
		long k = keys.get(right);
		keys.set(right, keys.get(left));
		keys.set(left, k);
		int v = values.get(right);
		values.set(right, values.get(left));
		values.set(left, v);
	}
	
	private static int choosePivot(int from, int to) {
		// Shift binds tighter than xor, so this is ((to-from)/4 ^ from ^ to) mod (to-from), an
		// index in [from, to) for non-negative bounds; the divisor is never zero because it is
		// only called above chunkLimit. Example: from 0, to 2,000,000 gives 500,000 ^ 2,000,000 =
		// 1,648,032.
		return from+((to-from>>2 ^ from ^ to)%(to-from));
	}
	
	private static int[] partitionMedian(NativeIntStore values, NativeIntStore others, int from, int to) {
		int left = from;
		int mid = left+(to-left>>1);
		int right = to;
		
		// Median of three: orders the first, middle and last entries ascending, so the middle one
		// is their median and becomes the pivot.
		if(values.get(left) > values.get(mid)) {
			swap(values, others, left, mid);
		}
		
		if(values.get(mid) > values.get(right)) {
			swap(values, others, mid, right);
		}
		
		// now re check old left/mid
		if(values.get(left) > values.get(mid)) {
			swap(values, others, left, mid);
		}
		
		return partition(values, others, left, to, mid);
	}
	
	private static int[] partition(NativeIntStore values, NativeIntStore others, int from, int to, int choosen) {
		// Three-way partition: the pivot is parked at to, and during the scan [from,left) holds
		// smaller values, [left,left+delta) equal ones and [left+delta,i) larger ones.
		int pivot = values.get(choosen);
		swap(values, others, choosen, to);
		
		int left = from, delta = 0;
		for(int i = from; i < to; i++) {
			
			if(values.get(i) < pivot) {
				// Moves the smaller value to left; if an equal run exists, the value now at i is
				// that run's first member, and the second swap moves it to the run's end while a
				// larger value lands at i.
				swap(values, others, left, i);
				if(delta > 0) {
					swap(values, others, left+delta, i);
				}
				left++;
			} else if(values.get(i) == pivot) {
				swap(values, others, left+delta, i);
				delta++;
			}
		}
		
		// Puts the pivot after the equal run, so [left, left+delta] all equal it and are in final
		// position; these two bounds are returned.
		swap(values, others, left+delta, to);
		
		return new int[] {left, left+delta};
	}
	
	/**
	 * Mirror of partitionMedian with reversed comparisons, so the three sampled keys end up
	 * descending.
	 */
	private static int[] partitionMedianKeys(NativeLongStore keys, NativeIntStore values, int from, int to) {
		int left = from;
		int mid = left+(to-left>>1);
		int right = to;
		
		if(keys.get(left) < keys.get(mid)) {
			swapKeys(keys, values, left, mid);
		}
		
		if(keys.get(mid) < keys.get(right)) {
			swapKeys(keys, values, mid, right);
		}
		
		// now re check old left/mid
		if(keys.get(left) < keys.get(mid)) {
			swapKeys(keys, values, left, mid);
		}
		
		return partitionKeys(keys, values, left, to, mid);
	}
	
	private static int[] partitionKeys(NativeLongStore keys, NativeIntStore values, int from, int to, int choosen) {
		long pivot = keys.get(choosen);
		swapKeys(keys, values, choosen, to);
		
		int left = from, delta = 0;
		for(int i = from; i < to; i++) {
			
			// Larger keys go to the front, so the range ends up descending.
			if(keys.get(i) > pivot) {
				swapKeys(keys, values, left, i);
				if(delta > 0) {
					swapKeys(keys, values, left+delta, i);
				}
				left++;
			} else if(keys.get(i) == pivot) {
				swapKeys(keys, values, left+delta, i);
				delta++;
			}
		}
		
		swapKeys(keys, values, left+delta, to);
		
		return new int[] {left, left+delta};
	}
	
	// true when the smaller side plus a margin of 50 exceeds a tenth of the range
	private static boolean isPoorSplit(int left, int right, int count) {
		// Example with count 2,000,000: sides 1,900,000 and 99,999 give 100,050 > 200,000, false;
		// sides of 1,000,000 each give 1,000,050 > 200,000, true.
		return count - Math.max(left, right) + 50 > count / 10;
	}
	
	private static void quickSort(NativeIntStore values, NativeIntStore others, int left, int right) {
		// Starting true makes the first partition of a large range use median of three.
		boolean lastTimePoorSplit = true;
		while(right - left >= 1)
		{
			if(right - left > chunkLimit)
			{
				int[] pivot = lastTimePoorSplit ? partitionMedian(values, others, left, right)
						: partition(values, others, left, right, choosePivot(left, right));
	
				int leftCount = pivot[0]-left;
				int rightCount = right-pivot[1];
				
				// A true result makes the next round use median of three, a false one choosePivot.
				lastTimePoorSplit = isPoorSplit(leftCount, rightCount, right-left); 
	
				// Recursing only into the smaller side keeps recursion depth logarithmic; the
				// equal run between pivot[0] and pivot[1] is left out of both sides.
				if(leftCount <= rightCount) {
					quickSort(values, others, left, pivot[0]-1);
					left = pivot[1]+1;
				} else {
					quickSort(values, others, pivot[1]+1, right);
					right = pivot[0]-1;
				}
			}
			else if(right - left < insertionLimit) {
				// insertion sort
				for (int h = left; h <= right; h++) {
					int k = h;
	
					// Adjacent swaps keep others in step; the strict comparison leaves equal
					// values in their order.
					while (k > left && values.get(k-1) > values.get(k)) {
						swap(values, others, k, k-1);
						k--;
					}
				}
				break;
			} else {
				// radix sort
				radixSort(values, others, left, right - left + 1);
				break;
			}
		}
	}
	
	private static void quickSortPairs(NativeLongStore keys, NativeIntStore values, NativeLongStore longAllocator, NativeIntStore integerAllocator, int left, int right) {
		boolean lastTimePoorSplit = true;
		while(right - left >= 1)
		{
			if(right - left > chunkLimit)
			{
				int[] pivot = lastTimePoorSplit ? partitionMedianKeys(keys, values, left, right)
						: partitionKeys(keys, values, left, right, choosePivot(left, right));
	
				int leftCount = pivot[0]-left;
				int rightCount = right-pivot[1];
				
				lastTimePoorSplit = isPoorSplit(leftCount, rightCount, right-left); 
	
				if(leftCount <= rightCount) {
					quickSortPairs(keys, values, longAllocator, integerAllocator, left, pivot[0]-1);
					left = pivot[1]+1;
				} else {
					quickSortPairs(keys, values, longAllocator, integerAllocator, pivot[1]+1, right);
					right = pivot[0]-1;
				}
			}
			else if(right - left < insertionLimit) {
				// insertion sort
				for (int h = left; h <= right; h++) {
					int k = h;
	
					// Strict less-than moves larger keys forward, giving descending order.
					while (k > left && keys.get(k-1) < keys.get(k)) {
						swapKeys(keys, values, k, k-1);
						k--;
					}
				}
				break;
			} else {
				// radix sort
				radixSortPairs(keys, values, longAllocator, integerAllocator, left, right - left + 1);
				break;
			}
		}
	}
	
	private static void radixSort(NativeIntStore values, NativeIntStore others, int from, int count) {
		// Both transfer stores are closed even if a pass throws.
		try(NativeIntStore transferValues = new NativeIntStore(count)) {
			try(NativeIntStore transferOthers = new NativeIntStore(count)) {
				// Four stable byte passes, least significant first, alternate direction, so after
				// the even count the sorted data is back at from in the original stores.
				radixPass(values, transferValues, others, transferOthers, from, 0, count, 0);
				radixPass(transferValues, values, transferOthers, others, 0, from, count, 1);
				radixPass(values, transferValues, others, transferOthers, from, 0, count, 2);
				radixPass(transferValues, values, transferOthers, others, 0, from, count, 3);
			}
		}
	}
	
	private static void radixSortPairs(NativeLongStore keys, NativeIntStore values, NativeLongStore transferKeys, NativeIntStore transferValues, int from, int count) {
		NativeLongStore autoClosedKeyTransfer = null;
		NativeIntStore autoClosedIntegerTransfer = null;
		
		try {
			if(transferKeys == null) {
				// Transfer stores are created only when the caller gave none, and only the ones
				// created here are closed in finally.
				transferKeys = autoClosedKeyTransfer = new NativeLongStore(count);
			}
			
			if(transferValues == null) {
				autoClosedIntegerTransfer = transferValues = new NativeIntStore(count);
			}
			
			// Eight byte passes cover the 64-bit key and end back in the original stores at from.
			radixPassPairs(keys, transferKeys, values, transferValues, from, 0, count, 0);
			radixPassPairs(transferKeys, keys, transferValues, values, 0, from, count, 1);
			radixPassPairs(keys, transferKeys, values, transferValues, from, 0, count, 2);
			radixPassPairs(transferKeys, keys, transferValues, values, 0, from, count, 3);
			radixPassPairs(keys, transferKeys, values, transferValues, from, 0, count, 4);
			radixPassPairs(transferKeys, keys, transferValues, values, 0, from, count, 5);
			radixPassPairs(keys, transferKeys, values, transferValues, from, 0, count, 6);
			radixPassPairs(transferKeys, keys, transferValues, values, 0, from, count, 7);
		} finally {
			// autoclose
			try {
				if(autoClosedKeyTransfer != null)
					autoClosedKeyTransfer.close();
			} finally {
				if(autoClosedIntegerTransfer != null)
					autoClosedIntegerTransfer.close();
			}
		}
	}
	
	private static void radixPass(NativeIntStore values, NativeIntStore transferArea, NativeIntStore others, NativeIntStore otherTransferArea, int from, int to, int count, int index) {
		// bucketCount counts entries per byte value; bucketIndex becomes each bucket's next write
		// slot relative to to.
		int [] bucketCount = new int[256];
		int [] bucketIndex = new int[256];
		int shift = 8*index;
		
		int max = from+count;
		for(int i = from; i < max; i++) {
			int val = (values.get(i) >> shift) & 0xFF;
			bucketCount[val]++;
		}
		
		// Bucket 128 starts at slot 0 by array default; e.g. with 2 entries in bucket 255 and 3 in
		// bucket 0 only, 255 starts at 0 and 0 at 2.
		if(index == 3) {
			// sign byte: negative values (128..255) go first
			for(int i = 129; i < 256; i++) {
				bucketIndex[i] = bucketIndex[i-1]+bucketCount[i-1];
			}
			bucketIndex[0] = bucketIndex[255]+bucketCount[255];
			
			for(int i = 1; i < 128; i++) {
				bucketIndex[i] = bucketIndex[i-1]+bucketCount[i-1];
			}
			
		} else {
			for(int i = 1; i < 256; i++) {
				bucketIndex[i] = bucketIndex[i-1]+bucketCount[i-1];
			}
		}
		
		// Scanning in index order with a post-incremented slot keeps each pass stable, which LSD
		// radix needs so earlier bytes stay ordered.
		for(int i = from; i < max; i++) {
			int val = (values.get(i) >> shift) & 0xFF;
			otherTransferArea.set(to+bucketIndex[val], others.get(i));
			transferArea.set(to+bucketIndex[val]++, values.get(i));
		}
	}
	
	private static void radixPassPairs(NativeLongStore keys, NativeLongStore keyTransferArea, NativeIntStore values, NativeIntStore valueTransferArea, int from, int to, int count, int index) {
		// sum kommt exakt auf count
		final int [] bucketCount = new int[256];
		final int [] bucketIndex = new int[256];		
		final int shift = 8*index;
		
		int max = from+count;
		for(int i = from; i < max; i++) {
			int val = (int) ((keys.get(i) >> shift) & 0xFF);
			bucketCount[val]++;
		}
		
		// Bucket 127 starts at slot 0 by array default; the walk goes down to 0, then continues
		// from 255 down to 128.
		if(index == 7) {
			// sign byte, descending: positive values (127..0) go before negative ones (255..128)
			
			for(int i = 126; i >= 0; i--) {
				bucketIndex[i] = bucketIndex[i+1]+bucketCount[i+1];
			}
			
			bucketIndex[255] = bucketIndex[0]+bucketCount[0];
			
			for(int i = 254; i >= 128; i--) {
				bucketIndex[i] = bucketIndex[i+1]+bucketCount[i+1];
			}
			
		} else {
			
			// descending bucket order
			for(int i = 254; i >= 0; i--) {
				// bucketIndex[255] stays 0, so the highest byte values are placed first.
				bucketIndex[i] = bucketIndex[i+1]+bucketCount[i+1];
			}
		}
		
		// put to transfer area
		for(int i = from; i < max; i++) {
			int val = (int) ((keys.get(i) >> shift) & 0xFF);
			valueTransferArea.set(to+bucketIndex[val], values.get(i));
			keyTransferArea.set(to+bucketIndex[val]++, keys.get(i));
		}
	}

	@Override
	public long binarySearch(NativeIntStore values, int val) {
		// Searches the whole store, which must be ascending as sort leaves it.
		return binarySearchRange(values, 0, values.length(), val);
	}

	public long binarySearchRange(NativeIntStore values, long from, long to, int val) {
		long low = from;
		long high = to - 1;

		while (low <= high)
		{
			// Unsigned shift keeps the midpoint non-negative even if the sum overflows.
			long mid = (low + high) >>> 1;
			int midVal = values.get(mid);

			if (midVal < val) {
				low = mid + 1;
			} else if (midVal > val) {
				high = mid - 1;
			} else {
				// With duplicates, any matching index may be returned.
				return mid;
			}
		}
		// Not found: returns -(insertion point + 1); e.g. searching 6 in [2,5,9] ends with low 2
		// and returns -3.
		return -(low + 1);
	}
}
