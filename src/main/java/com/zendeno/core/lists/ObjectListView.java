/*
 * A lightweight InstanceObject view over a dump entry, with its header fields copied from the
 * entry. It either lists the entry's outgoing reference ids or serves as an unloaded placeholder.
 * Writing, character access, dump reading and loading all throw, so any content must come from a
 * constructor.
 */
package com.zendeno.core.lists;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.util.sets.BoundedList;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;

public class ObjectListView extends InstanceObject
{
	protected ObjectListView(ObjectLookup<ClassData> lookup, HeapEntry entry)
	{
		super(lookup, null);
		// Entries without class info get objectId 0 instead of a class address.
		objectId = entry.getInfo() == null ? 0 : entry.getInfo().getAddress();
		kind = entry.getValueType();
		recordSize = entry.getSize();
		depth = entry.getCount();
		objectId2 = entry.getLength();
		recordOffset = entry.getOffset();
	}


    @Override
    public long writeElement(ProfilingDataOutput profilingDataOutput, int paramInt, long paramLong)
    {
        throw new UnsupportedOperationException();
    }
   

	@Override
	public char[] getChars(int offset, int length)
	{
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * Lists the outgoing references of the entry, capped at 10000 elements.
	 */
	public ObjectListView(ObjectLookup<ClassData> lookup, HeapEntry entry, HeapAnalysisSession snapshot)
			throws IOException
	{
		// Reuses the header copy before replacing data with a bounded list.
		this(lookup, entry);
		
		// At most 10000 references are kept; adding more throws BoundedListFullException.
		data = new BoundedList<>(10000);
		// The walk adds each reference id as a Long until the list is full.
		try
		{
            snapshot.visitOutgoing(entry.getId(), new ReferenceVisitor()
	    	{
				@Override
				public boolean visit(int refID, int index, boolean error) throws IOException
				{
					ObjectListView.this.data.add(Long.valueOf(refID));
					return true;
				}
	    	});
		}
		catch (BoundedList.BoundedListFullException e)
		{
			((BoundedList) data).setCapacity(0);
			// Added after the capacity change, so the list ends with this marker string after the
			// references collected so far.
			data.add("more elements");
		}
		// length counts the whole list, the marker included when present.
		length = data.size();
		dataLoaded = true;
		setNoData(false);
	}


	/**
	 * Creates a view of the entry without loading its references.
	 */
	public ObjectListView(ObjectLookup<ClassData> lookup, HeapEntry entry, boolean linkedListView)
	{
		this(lookup, entry);
		
		// Only object arrays take a length here, from the entry's item size; for other kinds
		// length keeps whatever the superclass set.
		if (kind == HeapValueType.OBJECT_ARRAY)
		{
			length = entry.getItemSize();
		}
		// Linked-list views and non-primitive kinds stay unloaded; primitive kinds are marked
		// loaded without any data being read.
		if (linkedListView || !kind.isPrimitive())
		{
			setNoData(true);
		}
		else
		{
			dataLoaded = true;
		}
	}


	@Override
	protected void readItemData(DataReader dataInput, int needLoadBytes) throws IOException
	{
	    throw new UnsupportedOperationException();
    }


	@Override
	public void load(HeapAnalysisSession snapShot, HeapAnalysisSession.ScanMode mode,
                     RecordVisitor recordVisitor, boolean deepScan, RecordReader.ReadHeader readHeader) throws IOException
    {
        // Loading is unsupported, like readItemData, so this view never reads from the dump.
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean hasReferrers()
    {
        // Children exist only when length is positive.
        return length > 0;
    }
}
