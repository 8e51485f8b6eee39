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
import com.zendeno.core.util.list.LimitedList;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;

/**
 * Read-only view built from a HeapEntry; the stream based reading and writing paths throw.
 */
public class ObjectListView extends InstanceObject
{
	protected ObjectListView(ObjectLookup<ClassData> lookup, HeapEntry entry)
	{
		super(lookup, null);
		// Entries without class data get class address 0.
		classAddress = entry.getClassData() == null ? 0 : entry.getClassData().getAddress();
		type = entry.getType();
		size = entry.getSize();
		tag = entry.getTag();
		flags = entry.getFlags();
		offset = entry.getOffset();
	}


    @Override
    public long writeTo(ProfilingDataOutput profilingDataOutput, int paramInt, long paramLong)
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
		this(lookup, entry);
		
		// At most 10000 references are kept; adding more throws LimitReachedException.
		data = new LimitedList<>(10000);
		try
		{
            snapshot.setItemValue(entry.getId(), new ReferenceVisitor()
	    	{
				@Override
				public boolean visit(int refID, int index, boolean error) throws IOException
				{
					// Every reference, including -1 for null, becomes a Long element.
					ObjectListView.this.data.add(Long.valueOf(refID));
					return true;
				}
	    	});
		}
		catch (LimitedList.LimitReachedException e)
		{
			((LimitedList) data).setLimit(0);
			data.add("more elements");
		}
		count = data.size();
		dataLoaded = true;
		setLoadPending(false);
	}


	/**
	 * Creates a view of the entry without loading its references.
	 */
	public ObjectListView(ObjectLookup<ClassData> lookup, HeapEntry entry, boolean linkedListView)
	{
		this(lookup, entry);
		
		// Only object arrays take their count from the entry; other types keep the inherited
		// count.
		if (type == HeapValueType.OBJECT_ARRAY)
		{
			count = entry.getReferenceCount();
		}
		// Non-primitive entries and linked-list views load later; primitive ones count as loaded
		// at once.
		if (linkedListView || !type.isPrimitive())
		{
			setLoadPending(true);
		}
		else
		{
			dataLoaded = true;
		}
	}


	@Override
	protected void readData(DataReader dataInput, int needLoadBytes) throws IOException
	{
	    throw new UnsupportedOperationException();
    }


	@Override
	public void load(HeapAnalysisSession snapShot, HeapAnalysisSession.ScanMode mode,
                     RecordVisitor recordVisitor, boolean deepScan, RecordReader.ReadHeader readHeader) throws IOException
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean hasChildren()
    {
        // Children exist only when count is positive.
        return count > 0;
    }
}
