/*
 * Extends the unsigned 32-bit array so values of 0xFFFFFFFF and above fit: they go into an
 * int-to-long map while the int store holds 0xFFFFFFFF as a marker. allocate hands the map to the
 * native struct as parallel arrays, and free copies the native side's values back into the map
 * before releasing it. save writes the int store then appends the map; load reads that layout
 * back.
 */
package com.zendeno.core.nativearray;

import com.zendeno.core.util.NativeMethods;
import com.zendeno.core.util.collections.primitive.IntLongHashMap;
import com.zendeno.core.util.collections.primitive.IntLongIterator;
import com.zendeno.core.util.collections.primitive.IntLongMap;
import com.zendeno.core.util.io.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class SparseIntArray extends NativeIntArray {
	static {
		NativeMethods.register(SparseIntArray.class, 4);
	}
	
	private IntLongMap overflowValues;

	private static native long createNative0(int[] key, long[] value, long content, int offset, int count, int flags);
	private static native void freeNative0(long native_array_struct);	
	private static native void getLongValues(long native_array_struct, Object[] targets);
	
	SparseIntArray(int offset, int size, int flags) {
		super(offset, size, flags);
		this.overflowValues = new IntLongHashMap();
	}
	
	@Override
	protected long getRaw(int index) {
		long val = super.getRaw(index);
		if(val == 0xFFFFFFFFL)
			return overflowValues.get(index);
		return val;
	}
	
	@Override
	protected void setRaw(int index, long value) {
		// 0xFFFFFFFF itself goes to the map, since inline it would look like the marker;
		// 0xFFFFFFFE stays inline.
		if(value >= 0xFFFFFFFFL) {
			overflowValues.put(index, value);
			super.setRaw(index, 0xFFFFFFFFL);
		} else {
			super.setRaw(index, value);
		}
	}

	@Override
	public synchronized long allocate() {
		releaseNative();
		int [] keys = null;
		long [] values = null;
		
		// An empty map is passed as null arrays.
		if(!overflowValues.isEmpty()) {
			keys = new int[overflowValues.size()];
			values = new long[overflowValues.size()];
			
			int index = 0;
			for(IntLongIterator it = overflowValues.iterator(); it.hasNext();) {
				it.advance();
				keys[index] = it.key();
				values[index] = it.value();
				index++;
			}
		}
		
		address = createNative0(keys, values, this.values.address(), offset, length, shift);
		return address;
	}
	
	@Override
	protected synchronized void releaseNative() {
		if(address != 0L) {
			freeNative0(address);
			address = 0L;
		}
	}
	
	@Override
	public synchronized void free() {
		if(address != 0) {
			// The native side's values replace the map; getLongValues must run before
			// releaseNative, while the handle is still valid.
			overflowValues.clear();
			
			Object [] retval = new Object[2];
			getLongValues(address, retval);
			
			releaseNative();
			
			if(retval[0] != null && retval[1] != null) {
				int [] keys = (int[]) retval[0];
				long [] values = (long[]) retval[1];
				for(int i = 0; i < keys.length; i++) {
					overflowValues.put(keys[i], values[i]);
				}
			}
		}
	}

	@Override
	public void save(File output) throws IOException {
		values.save(output);
		// Append mode places the map after the int store's bytes: a count, then each key as int
		// and value as long.
		DataOutputStream dataWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output, true)));
		
		dataWriter.writeInt(overflowValues.size());
		for(IntLongIterator it = overflowValues.iterator(); it.hasNext();) {
			it.advance();
			dataWriter.writeInt(it.key());
			dataWriter.writeLong(it.value());
		}
		dataWriter.close();
	}

	@Override
	public void load(File input) throws IOException {
		// The long returned by load is the byte position where the map block is read.
		long offCount = values.load(input);
		
		FileInputStream reader =  new FileInputStream(input);
		if(IoUtils.skipFully(reader, offCount) != offCount) {
			throw new IOException("could not seek "+offCount+" in "+input);
		}
		
		DataInputStream dataReader = new DataInputStream(new BufferedInputStream(reader));
		
		int elements = dataReader.readInt();
		for(int n = 0; n < elements; n++) {
			int key = dataReader.readInt();
			long val = dataReader.readLong();
			
			// A key read from the file replaces any entry the map already holds for it.
			overflowValues.put(key, val);
		}
		
		dataReader.close();
	}
}
