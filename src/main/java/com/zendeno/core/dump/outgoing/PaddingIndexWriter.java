/*
 * Keeps each id at position index - firstIndex by writing zero ids for skipped indices: with
 * firstIndex 10 and three ids written, index 15 gets two zeros first.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.heap.HeapItem;

import java.io.IOException;

public class PaddingIndexWriter extends ReferenceIndexBuffer
{
	PaddingIndexWriter(OffsetOutgoingStore owner) throws IOException 
	{
		super(owner);
	}

	@Override
	protected void writeId(int index, HeapItem data) throws IOException
	{
		// fill the gap up to this index with zero ids
		int offset = (int) (index-owner.firstIndex-idStream.getCount()/owner.entrySize);
		for (int i = 0; i < offset; i++)
			idWriter.writeId(0L);
		super.writeId(index, data);
	}
}
