/*
 * Writes outgoing-reference records only for CONCRETE_CLASS items: write decides per item whether
 * to skip, and that choice also silences the writeIndex and flush calls that follow for the same
 * item.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;

import java.io.IOException;

public class ConcreteClassWriter extends ReferenceIndexBuffer
{
	/**
	 * Set by each write and kept until the next, so the references and flush of a skipped item are
	 * dropped with it.
	 */
	private boolean skipping;
	
	ConcreteClassWriter(OffsetOutgoingStore owner) throws IOException 
	{
		super(owner);
	}
	
	@Override
	public void flush() throws IOException
	{
		if(skipping == false)
			super.flush();
	}

	@Override
	public void writeIndex(int address, int field, boolean isStatic) throws IOException
	{
		if(skipping == false)
			super.writeIndex(address, field, isStatic);
	}
	
	@Override
	public void write(int index, HeapItem data, int refCount, long offset) throws IOException
	{
		skipping = data.getValueType() != HeapValueType.CONCRETE_CLASS;
		if(skipping == false)
			super.write(index, data, refCount, offset);
	}
}
