package com.zendeno.core.nativearray;

import java.io.File;
import java.io.IOException;

/** Switches backend implementations for persisting in a type-agnostic way. */
public class StoreFacade {

	/** The fixed active store backend. */
	private static final StoreBackend backend;

	public static void save(File f, long address, long byteLength)
			throws IOException {
		backend.writeFromAddress(f, address, byteLength);
	}

	public static void load(File f, long address, long byteLength)
			throws IOException {
		backend.readToAddress(f, address, byteLength);
	}

	/** Common backend interface. */
	public interface StoreBackend {
		void writeFromAddress(File f, long address, long byteLength) throws IOException;

		void readToAddress(File f, long address, long byteLength) throws IOException;
	}

	static {
		// Same selection as for sorting: "zendeno.javaStore" set to "true" picks the Java file
		// backend, otherwise the native one, fixed once the class has loaded.
		boolean useJavaBackend = Boolean.getBoolean("zendeno.javaStore");

		backend = useJavaBackend ? new FileBlockIo() : new NativeFileIo();
	}

}
