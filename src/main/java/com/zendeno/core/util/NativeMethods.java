/*
 * Binds native method implementations for a class through register0 after platform initialization,
 * and turns nonzero native status values into IOExceptions.
 */
package com.zendeno.core.util;

import com.zendeno.annotations.Keep;
import com.util.bean.Platform;

import java.io.IOException;

@Keep
public class NativeMethods {
	/**
	 * Called by {@link #register(java.lang.Class, int)}.
	 *
	 * @return <code>0</code> for success
	 */
	public static native int register0(Class<?> implementorClass, int dataFormatVersion);

	/**
	 * Registers the native methods for the class <code>implementorClass</code>.
	 *
	 * @param implementorClass
	 * @param dataFormatVersion
	 */
	public static void register(Class<?> implementorClass, int dataFormatVersion) {
		Platform.runInitializer();
		// A nonzero result is reported with the class, the format version and the returned code.
		int result = register0(implementorClass, dataFormatVersion);
		if (result != 0)
			throw new RuntimeException("could not register methods for " + implementorClass +
					", id " + dataFormatVersion + ", code " + result);
	}

	public static void checkNativeIoException(long value, String message) throws IOException {
		if (value != 0) {
			// The status splits into two 32-bit ints, low half first; example: 0x0000000200000005
			// gives the message suffix ": 5, 2".
			String exceptionMessage = message +
					": " +
					(int) (value & 0xFFFFFFFFL) +
					", " +
					(int) ((value >> 32) & 0xFFFFFFFFL);
			throw new IOException(exceptionMessage);
		}
	}

	public static void checkNativeIoException(long value, String format, Object... args) throws IOException {
		if (value != 0) {
			// The message is formatted only when the status is nonzero, so a successful call does
			// not pay for formatting.
			checkNativeIoException(value, String.format(format, args));
		}
	}
}
