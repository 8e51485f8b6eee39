/*
 * Records each item's start byte in the owner's offsets before writing it, then appends each
 * non-null reference right after the record as an int.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.heap.HeapItem;

import java.io.IOException;

public class ObjectArrayWriter extends IndexWriter
{
	ObjectArrayWriter(OffsetOutgoingStore owner) throws IOException 
	{
		super(owner);
	}
	
	@Override
	public void write(int index, HeapItem data, int refCount, long offset)throws IOException
	{
		((OffsetOutgoingStore)owner).offsets.set(index, indexStream.getCount());
		super.write(index, data, refCount, offset);
	}
	
	@Override
	public void writeIndex(int address, int field, boolean isSpecial) throws IOException
	{
		// Special address 5 is written as -8, which readChunk turns back into 5; a -1 address
		// writes nothing.
		if(address != -1)
		{
			// special references are stored as -3-address
			output.writeInt(isSpecial ? -3-address : address);
		}
	}
}
