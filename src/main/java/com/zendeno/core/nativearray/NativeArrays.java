package com.zendeno.core.nativearray;

/** Switches between the Java and the native backend for operations on native arrays. */
public class NativeArrays {

	/** The fixed active sort backend. */
	private static final SortBackend backend;

	/** Binary search in an ascending store; a negative result is -(insertion point + 1). */
	public static long binarySearch(NativeIntStore arr, int value) {
		return backend.binarySearch(arr, value);
	}

	/** Same as {@link #binarySearch(NativeIntStore, int)}. */
	public static long indexOf(NativeIntStore arr, int value) {
		return backend.binarySearch(arr, value);
	}

	/** Sorts the long keys descending, carrying the int values along. */
	public static void copyInto(NativeLongStore keys,
			NativeIntStore values) {
		backend.sortDescending(keys, values);
	}

	/** Sorts count values from offset ascending, carrying the others along. */
	public static void sort(NativeIntStore values, NativeIntStore others,
			int offset, int count) {
		backend.sortRange(values, others, offset, count);
	}

	/** Common backend interface. */
	public interface SortBackend {

		long binarySearch(NativeIntStore arr, int value);

		void sortDescending(NativeLongStore keys, NativeIntStore values);

		void sortRange(NativeIntStore values, NativeIntStore others, int offset,
				int count);
	}

	static {
		// Boolean.getBoolean reads the system property "zendeno.javaSort" once, at class
		// initialization; only the value "true" selects the Java backend, anything else or unset
		// selects the native one.
		boolean useJavaBackend = Boolean.getBoolean("zendeno.javaSort");

		// The field is final, so setting the property after this class has loaded has no effect.
		backend = useJavaBackend ? new ArraySorter() : new NativeSorter();
	}

}
