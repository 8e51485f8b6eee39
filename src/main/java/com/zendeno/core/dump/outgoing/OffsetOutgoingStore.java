/*
 * Outgoing store for variable-length records, each a HeapEntry record followed by reference ints.
 * Record start bytes live in a per-index offsets array, filled by the writers and saved to or
 * loaded from outgoing.off<ordinal> in the directory; the reference count is derived from the
 * distance to the next record. createWriter picks a writer by value type, and readChunk decodes
 * the ints for a visitor.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.nativearray.NativeArrayBase;
import com.zendeno.core.util.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class OffsetOutgoingStore extends OutgoingStore implements Disposable
{
	NativeArrayBase offsets;
	
	public OffsetOutgoingStore(HeapValueType type, File directory, int entrySize, HeapAnalysisSession context)
	{
		super(type, directory, entrySize, context);
	}

	@Override
	public void start(int index, int count) throws IOException
	{
		offsets = NativeArrayBase.createMapped(index, count, 4);
		File f = offsetsFileName();
		if(f != null && f.isFile())
			offsets.load(f);
		super.start(index, count);
	}
	
	protected File offsetsFileName()
	{
		return directory == null ? null : new File(directory, "outgoing.off"+type.ordinal());
	}

	@Override
	public void flush()
	{
		super.flush();
		offsets.close();
	}

	@Override
	protected void createWriter() throws IOException
	{
		if(type == HeapValueType.OBJECT_ARRAY)
			writer = new ObjectArrayWriter(this);
		else if(type == HeapValueType.CONCRETE_CLASS)
			writer = new ConcreteClassWriter(this);
		else
			writer = new PaddingIndexWriter(this);
	}

	@Override
	public File getFile() throws IOException
	{
		File result = super.getFile();
		offsets.save(offsetsFileName());
		return result;
	}

	/**
	 * Counts the reference ints after the record: record at 100, next at 132, recordSize 16 gives
	 * (132-100-16)/4 = 4.
	 */
	@Override
	protected int computeIndex(int index, long offset)
	{
		return (int) ((offsetAfter(index) - offset - recordSize)/4);
	}

	@Override
	public int getItemSize(int index)
	{
		if(index == -1)
			return 0;
		return computeIndex(index, offsetOf(index));
	}

	@Override
	protected boolean readChunk(ReferenceVisitor visitor, HeapEntry info, int max) throws IOException
	{
		int fieldIndex = 0;
		ArrayList<Field2> fields = null;
		// For instances, fieldIndex is advanced past non-object fields so each reference is
		// reported with its position in getAllFields; otherwise it simply counts from 0.
		if(info.getValueType() == HeapValueType.INSTANCE_OF_CLASS && info.getInfo() != null)
			fields = info.getInfo().getAllFields();
		for(int i=0; i<max; i++)
		{
			if(fields != null)
			{
				while(!fields.get(fieldIndex).isObjectType())
					fieldIndex++;
			}
			int index;
			// values of -3 and below mark a special reference, stored as -3-index
			int first = reader.readInt();
			boolean special = false;
			if(first <= -3)
			{
				first = -3-first;
				special = true;
			}
			index = first;
			// A false from the visitor stops the walk and makes visit skip finish.
			if(!visitor.visit(index, fieldIndex++, special))
				return false;
		}
		return true;
	}

	@Override
	protected long offsetOf(int index)
	{
		if(index < 0)
			throw new IndexOutOfBoundsException("outgoing: "+index);
		return offsets.get(index);
	}
}
