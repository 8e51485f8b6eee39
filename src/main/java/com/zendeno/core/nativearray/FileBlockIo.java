/*
 * Copies bytes between a file and a native memory address through a 32 KiB heap buffer, using
 * NativeMemory.copyMemory for the hop between heap and native memory in each direction.
 */
package com.zendeno.core.nativearray;

import com.zendeno.core.memory.NativeMemory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class FileBlockIo implements StoreFacade.StoreBackend {
	private static final int byteArrayBaseOffset = NativeMemory.arrayBaseOffset(byte[].class);
	
	@Override
	public void readToAddress(File name, long a, long length) throws IOException {
		RandomAccessFile af = new RandomAccessFile(name, "r");
		byte [] buf = new byte[32768];
		long offset = 0;
		
		System.out.println(af.read(buf, 0, 0));
		
		// Each read asks for at most what is left of length; the loop ends when a zero-length
		// request returns 0 at length, or at end of file when read returns -1.
		for(int bytesRead; (bytesRead=af.read(buf, 0, (int)Math.min(buf.length, length-offset))) > 0; ) {
			NativeMemory.copyMemory(buf, byteArrayBaseOffset, null, a+offset, bytesRead);
			offset += bytesRead;
		}
		af.close();
	}
	
	@Override
	public void writeFromAddress(File name, long a, long length) throws IOException {
		// rw mode writes from the start of an existing file without truncating it.
		RandomAccessFile af = new RandomAccessFile(name, "rw");
		byte [] buf = new byte[32768];
		long offset = 0;
		int writeAmount;
		for(; offset < length; ) {
			writeAmount = (int)Math.min((long)buf.length, length - offset);
			
			NativeMemory.copyMemory(null, a + offset, buf, byteArrayBaseOffset, writeAmount);
			af.write(buf, 0, writeAmount);
			
			offset += writeAmount;
		}
		af.close();
	}
}
