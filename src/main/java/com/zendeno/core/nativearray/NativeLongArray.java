/*
 * Array of 64-bit entries in a heap long store, indexed from offset, which can also build a native
 * struct from the store's address. get and set go to the store directly; allocate drops any
 * existing struct first, and close frees it before closing the store.
 */
package com.zendeno.core.nativearray;

import com.zendeno.core.util.NativeMethods;

import java.io.File;
import java.io.IOException;

class NativeLongArray extends NativeArrayBase {
	static {
		NativeMethods.register(NativeLongArray.class, 7);
	}
	private static native long createNative0(long content, int offset, int count, int flags);
	private static native void freeNative0(long native_array_struct);
	
	private final NativeLongStore store;
	/**
	 * Nativer Handle
	 */
	protected long address;
	
	NativeLongArray(int offset, int size) {
		super(offset, size, 0);
		this.store = new NativeLongStore.HeapLongStore(size);
	}

	@Override
	public long get(int index) {
		// Indices are shifted by offset: with offset 10, get(12) reads store entry 2.
		return store.get(index-offset);
	}

	@Override
	public void set(int index, long value) {
		store.set(index-offset, value);
	}

	/**
	 * Entries are reached only through get/set, which go to the store directly.
	 */
	@Override
	protected long getRaw(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setRaw(int index, long value) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public long allocate() {
		free();
		// free just above keeps at most one native handle held at a time.
		address = createNative0(store.address(), offset, length, shift);
		return address;
	}

	@Override
	public void free() {
		if(address != 0) {
			freeNative0(address);
			address = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	@Override
	public synchronized void close() {
		free();
		store.close();
	}

	@Override
	public void save(File f) throws IOException {
		store.save(f);
	}

	@Override
	public void load(File f) throws IOException {
		store.load(f);
	}
}
