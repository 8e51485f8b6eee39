package com.zendeno.core.dump.outgoing;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/**
 * Lays out all heap items in one index space grouped by value type, in enum ordinal order, with
 * one store per type.
 */
public class TypedObjectIndex
{
	private static final HeapValueType[] TYPES = HeapValueType.values();
	
	private final int typeCounts[] = new int[TYPES.length];
	private final transient int[] typeOffsets = new int[TYPES.length];
	private final OutgoingStore[] stores = new OutgoingStore[TYPES.length];
	
	private int count;
	
	/**
	 * Must be called for every item before seal, since the counts fix each type's range.
	 */
	public void add(HeapItem data)
	{
		count++;
		typeCounts[data.getValueType().ordinal()]++;
	}
	
	/**
	 * Turns counts into start offsets; with counts 3, 0, 5 the starts are 0, 3, 3.
	 */
	public void seal()
	{
		int offset = 0;
		for(int i=0; i<typeCounts.length; i++)
		{
			typeOffsets[i] = offset;
			offset+=typeCounts[i];
		}
	}
	
	public int size()
	{
		return count;
	}
	
	/**
	 * Hands out consecutive indices within the item's type range and advances that type's cursor,
	 * so it assumes seal ran first.
	 */
	public int nextIndex(HeapItem data)
	{
		return typeOffsets[data.getValueType().ordinal()]++;
	}
	
	/**
	 * Walks cumulative counts; with counts 3, 0, 5 index 3 falls in the third type because empty
	 * types are skipped. An index of -1 means no item.
	 */
	public HeapValueType typeAt(int index)
	{
		if(index == -1)
			return null;
		int offset = 0;
		for(int i=0; i<TYPES.length; i++)
		{
			offset += typeCounts[i];
			if(offset > index)
				return TYPES[i];
		}
		throw new IllegalArgumentException("index too large: "+index+", "+offset);
	}
	
	public OutgoingStore storeAt(int index)
	{
		HeapValueType type = typeAt(index);
		if(type != null)
			return stores[type.ordinal()];
		return null;
	}
	
	/**
	 * Stores get the same start offsets as seal, so initFiles must follow the counting or
	 * reading of typeCounts.
	 */
	public void initFiles(File dir, int pointerSize, HeapAnalysisSession context) throws IOException
	{
		int offset = 0;
		for(int i=0; i<TYPES.length; i++)
		{
			HeapValueType type = TYPES[i];
			OutgoingStore store;
			if(type.isArray())
				store = new OutgoingStore(type, dir, pointerSize, context);
			else
				store = new OffsetOutgoingStore(type, dir, pointerSize, context);
			store.start(offset, typeCounts[i]);
			offset+=typeCounts[i];
			stores[type.ordinal()] = store;
		}
	}
	
	/**
	 * Needs initFiles first; the loop does not skip null stores.
	 */
	public void finishCounting() throws IOException
	{
		for(OutgoingStore store : stores)
			store.load();
	}
	
	public void release()
	{
		for(OutgoingStore store : stores)
			if(store != null)
				store.flush();
	}
	
	/**
	 * Reads the same layout saveTo writes: total count then one int per type.
	 */
	public void readFrom(DataInput in) throws IOException
	{
		count = in.readInt();
		for(int i=0; i<typeCounts.length; i++)
			typeCounts[i] = in.readInt();
	}
	
	public void saveTo(DataOutput out) throws IOException
	{
		out.writeInt(count);
		for(int count : typeCounts)
			out.writeInt(count);
	}
	
	public void saveFiles(File targetDir) throws IOException
	{
		for(OutgoingStore store : stores)
			store.getFile();
	}
}
