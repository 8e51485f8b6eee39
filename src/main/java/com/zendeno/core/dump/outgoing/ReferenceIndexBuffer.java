/*
 * Collects an item's references by slot so they may arrive in any order; flush writes slots 0 up
 * to the highest non-null slot, with -1 in gaps, after the record, so it must follow each item's
 * writeIndex calls. E.g. slot 2 = 7 then slot 0 = 4 flushes 4, -1, 7.
 */
package com.zendeno.core.dump.outgoing;

import java.io.IOException;
import java.util.Arrays;

public abstract class ReferenceIndexBuffer extends ObjectArrayWriter
{
	private int indices[] = new int[1000];
	private int maxSlot = -1;
	private int maxWritten = -1;
	
	ReferenceIndexBuffer(OffsetOutgoingStore owner) throws IOException 
	{
		super(owner);
		Arrays.fill(indices, -1);
	}
	
	@Override
	public void flush() throws IOException
	{
		if(maxWritten > -1)
		{
			for(int i=0; i<=maxWritten; i++)
				output.writeInt(indices[i]);
			Arrays.fill(indices, 0, maxWritten + 1, -1);
			maxWritten = -1;
		}
		maxSlot = -1;
		super.flush();
	}
	
	@Override
	public void writeIndex(int value, int slot, boolean isSpecial) throws IOException
	{
		// Slot -1 means the next slot after the highest seen so far.
		if(slot == -1)
			slot = ++maxSlot;
		else
			maxSlot = Math.max(maxSlot, slot);
		// dynamically adjust indices array size
		if(slot >= indices.length)
		{
			int[] oldIndices = indices;
			indices = new int[Math.max(indices.length*2, slot+10)];
			Arrays.fill(indices, -1);
			System.arraycopy(oldIndices, 0, indices, 0, oldIndices.length);
		}
		if(value == -1)
			indices[slot] = -1;
		else
		{
			maxWritten = Math.max(maxWritten, slot);
			indices[slot] = isSpecial ? -3-value : value;
		}
	}
}
