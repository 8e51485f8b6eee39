package com.zendeno.core.nativearray;

/** Switches between the Java and the native backend for operations on native arrays. */
public class NativeArrays {

	/** The fixed active sort backend. */
	private static final SortBackend backend;

	public static long getValue(NativeIntStore arr, int i) {
		return backend.getValue(arr, i);
	}

	public static void accumulate(NativeLongStore main,
			NativeIntStore index) {
		backend.accumulate(main, index);
	}

	public static void copyRange(NativeIntStore src, NativeIntStore dst,
			int dstOffset, int length) {
		backend.copyRange(src, dst, dstOffset, length);
	}

	/** Common backend interface. */
	public interface SortBackend {

		long getValue(NativeIntStore arr, int i);

		void accumulate(NativeLongStore main, NativeIntStore index);

		void copyRange(NativeIntStore src, NativeIntStore dst, int dstOffset,
				int length);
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
