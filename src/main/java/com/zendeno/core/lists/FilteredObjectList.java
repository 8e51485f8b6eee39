/*
 * Holds a heap object's header copied from a dump entry, optionally with a field-by-field value
 * list built from its outgoing references instead of read from the dump. The short constructor
 * leaves the data unloaded. The long one fills one slot per field, overwrites reference slots with
 * the ids reported by a reference walk, and marks the node loaded. Reading from the dump is
 * unsupported either way.
 */
package com.zendeno.core.lists;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.ReferenceNode;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;

public class FilteredObjectList extends ReferenceNode
{
    /**
     * Answer for hasReferrers: it comes from the entry's item size in the short constructor, or
     * from whether the reference walk reported anything in the long one.
     */
    private boolean hasIncoming;


    public FilteredObjectList(ObjectLookup<ClassData> lookup, HeapEntry entry)
    {
        super(lookup, null);
        writeNullEntry(entry);
        hasIncoming = entry.getItemSize() > 0;
    }


    private void writeNullEntry(HeapEntry entry)
    {
        // getInfo must not be null here; the class info's address becomes objectId.
        objectId = entry.getInfo().getAddress();
        kind = entry.getValueType();
        recordSize = entry.getSize();
        depth = entry.getCount();
        objectId2 = entry.getLength();
        recordOffset = entry.getOffset();
        // Marks the node as having no data; the long constructor clears this once its slots are
        // filled.
        setNoData(true);
    }


    public FilteredObjectList(ObjectLookup<ClassData> lookup, HeapEntry entry,
                              HeapAnalysisSession snapshot, HeapItem valueItem) throws IOException
    {
        super(lookup, null);
        writeNullEntry(entry);

        // one slot per field: a placeholder for reference fields,
        // the stored value or null for all others
        final ArrayList<Field2> fields = entry.getInfo().getAllFields();
        // With no field list, no slots are prepared and the walk below appends each reference id
        // in order instead.
        if (fields != null)
        {
            int count = fields.size();
            data.ensureCapacity(count);
            // Reference fields start as NULL_REFERENCE, so a field the walk never reports keeps
            // that placeholder; other slots copy valueItem's data at the same index, or null when
            // there is no valueItem.
            for (int i = 0; i < count; i++)
                if (fields.get(i).isObjectType())
                    data.add(HeapAnalysisSession.NULL_REFERENCE);
                else if (valueItem != null)
                    data.add(valueItem.getData().get(i));
                else
                    data.add(null);
        }
        hasIncoming = false;
        snapshot.visitOutgoing(entry.getId(), new ReferenceVisitor()
        {
			@Override
			public boolean visit(int refID, int index, boolean error) throws IOException 
			{
                // index is the field slot, so set replaces the placeholder; the long cast boxes
                // refID as a Long, like the append branch.
                if (fields == null)
                	data.add(Long.valueOf(refID));
                else
                    data.set(index, (long) refID);
                hasIncoming = true;
                return true;
            }
        });
        // flagged is set only when a valueItem supplied the non-reference values.
        if (valueItem != null)
            flagged = true;
        dataLoaded = true;
        setNoData(false);
    }


    @Override
    protected void readFields(RecordVisitor ddIt) throws IOException
    {
        // Data is only ever built in the constructors, so both dump-reading paths throw.
        throw new UnsupportedOperationException();
    }


    @Override
    protected void readItemData(DataReader dataInput, int needLoadBytes)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


	@Override
	public boolean hasReferrers()
    {
        return hasIncoming;
    }
}
