/*
 * Moves bytes between native memory and a file through native methods registered in the static
 * block, and turns their long results into IOExceptions through
 * NativeMethods.checkNativeIoException.
 */
package com.zendeno.core.nativearray;

import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.util.NativeMethods;

import java.io.File;
import java.io.IOException;

class NativeFileIo implements StoreFacade.StoreBackend {
	
	static {
		NativeMethods.register(NativeFileIo.class, 8);
	}
	
	static private native long readFromFile(byte[] filename, long nativeAddress, long length);

	static private native long writeToFile(byte[] filename, long nativeAddress, long length);
	
	@Override
	public void readToAddress(File name, long from, long len) throws IOException {
		// The byte array from FileContentReader.readBytes(name, true) is what goes to the native
		// filename parameter.
		NativeMethods.checkNativeIoException(readFromFile(FileContentReader.readBytes(name, true), from, len), "could not read file %s", name);
	}

	@Override
	public void writeFromAddress(File name, long from, long len) throws IOException {
		NativeMethods.checkNativeIoException(writeToFile(FileContentReader.readBytes(name, true), from, len), "could not write file %s", name);
	}
}
