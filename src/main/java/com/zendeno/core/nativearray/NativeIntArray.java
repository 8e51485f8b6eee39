/*
 * Array of 32-bit entries held in a NativeIntStore and read back as unsigned values, with an
 * optional native struct built from the store's address. allocate replaces any existing struct,
 * free and close release it, and close also closes the store.
 */
package com.zendeno.core.nativearray;

import com.zendeno.core.util.NativeMethods;

import java.io.File;
import java.io.IOException;

class NativeIntArray extends NativeArrayBase {
	static {
		NativeMethods.register(NativeIntArray.class, 6);
	}
	private static native long createNative0(long content, int offset, int count, int flags);
	private static native void freeNative0(long native_array_struct);
	
	protected final NativeIntStore values;
	protected long address;
	
	NativeIntArray(int offset, int size, int flags) {
		super(offset, size, flags);
		this.values = new NativeIntStore(size);
	}
	
	@Override
	protected long getRaw(int index) {
		// Entries are unsigned: a stored -1 comes back as 0x100000000 - 1 = 4294967295.
		int val = values.get(index);
		if(val < 0) {
			return 0x100000000L+val;
		}
		return val;
	}
	
	@Override
	protected void setRaw(int index, long value) {
		// Only the low 32 bits of value are kept.
		values.set(index, (int)value);
	}

	@Override
	public long allocate() {
		releaseNative();
		address = createNative0(values.address(), offset, length, shift);
		return address;
	}
	
	@Override
	public void free() {
		releaseNative();
	}
	
	protected void releaseNative() {
		// address 0 means no struct, so repeated calls free it once.
		if(address != 0L) {
			freeNative0(address);
			address = 0L;
		}
	}

	@Override
	public void save(File output) throws IOException {
		values.save(output);
	}

	@Override
	public void load(File input) throws IOException {
		values.load(input);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	@Override
	public synchronized void close() {
		releaseNative();
		values.close();
	}
}
