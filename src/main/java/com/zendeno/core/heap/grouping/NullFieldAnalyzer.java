/*
 * Finds the reference fields that are null in at least half of the sampled instances of a set, and
 * groups those instances by field. A first pass resets the per-field counters shared by all
 * classes of the session. It then walks each object's outgoing references, marks the field slots
 * that hold a reference in one bitset, and records a null or non-null sample for every reference
 * field. If any field then reaches 50%, a second pass revisits the objects and adds each one to
 * the group of every such field it leaves unset. Progress runs 0–50 in the first pass and 50–100
 * in the second.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.sets.BitVisitedSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NullFieldAnalyzer
{
    /**
     * Session that supplies the class list, the reference walks, progress reporting and the object
     * sets used by the grouping.
     */
    private HeapAnalysisSession snapshot;


    public NullFieldAnalyzer(HeapAnalysisSession snapshot)
    {
        this.snapshot = snapshot;
    }


    public ProfilingData buildNullFieldsReport(ObjectIdSet objectSet) throws IOException
    {
        // reset counts for all fields
        Iterator classIt = snapshot.getClassList().values().iterator();
        // Counters live on the shared Field2 objects, so without this reset a second report would
        // add its samples to those of earlier runs.
        while (classIt.hasNext())
            for (Field2 field : ((ClassData) classIt.next()).getInstanceFields())
                field.resetCounts();

        // record which fields of an object were null
        final BitVisitedSet visited = new BitVisitedSet();
        // count is a long, so 50 * count cannot overflow an int; with total 200, object 100
        // reports 50*100/200 = 25.
        long count = 0;
        int total = objectSet.size();
        IntIterator objIt = objectSet.iterator();
        while (objIt.hasNext())
        {
            snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, 50 * (++count) / total);

            int objID = objIt.nextInt();
            // The visitor calls are stateful: accept resets the shared bitset and picks the field
            // list, visit marks each non-null slot, and finish turns unmarked reference slots into
            // null samples.
            snapshot.visitOutgoing(objID, new ReferenceVisitor()
            {
                ArrayList<Field2> fields;


                @Override
                public boolean accept(HeapEntry heapEntry) throws IOException
                {
                    // Only instances with a known class have a field list; arrays and unresolved
                    // entries return false here.
                    if (heapEntry.getValueType() != HeapValueType.INSTANCE_OF_CLASS
                        || heapEntry.getInfo() == null)
                        return false;
                    visited.reset();
                    fields = heapEntry.getInfo().getAllFields();
                    return true;
                }


                @Override
                public boolean visit(int refID, int refIndex, boolean error) throws IOException
                {
                    if (refID != -1)
                    {
                        // refIndex is the slot in the class's field list, the same position finish
                        // reads as i, so a field that never gets a non-null reference stays
                        // unmarked and counts as null.
                        visited.mark(refIndex);
                    }
                    return true;
                }


                @Override
                public void finish() throws IOException
                {
                    for (int i = 0; i < fields.size(); i++)
                    {
                        Field2 field = fields.get(i);
                        // Primitive fields are never sampled by this pass.
                        if (field.isObjectType())
                            field.recordSample(!visited.isMarked(i));
                    }
                }
            });
        }

        // aggregate the result
        final KeyedGrouping<Field2> grouping = new KeyedGrouping<Field2>(snapshot, new HashMap<>());
        // Skips the second walk when no field reached 50%, leaving the grouping empty so the
        // message result is returned.
        if (hasNullFields())
        {
            count = 0;
            objIt = objectSet.iterator();
            while (objIt.hasNext())
            {
                // Second half of the progress range: with total 200, object 100 reports 50*100/200
                // + 50 = 75.
                snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, 50 * (++count) / total + 50);

                // visitedRef and visited are the same bitset; the copy only gives the visitor a
                // final local name.
                final BitVisitedSet visitedRef = visited;
                int objID = objIt.nextInt();
                snapshot.visitOutgoing(objID, new ReferenceVisitor()
                {
                    ArrayList<Field2> fields;
                    HeapEntry entry;


                    @Override
                    public boolean accept(HeapEntry heapEntry) throws IOException
                    {
                        if (heapEntry.getValueType() != HeapValueType.INSTANCE_OF_CLASS
                            || heapEntry.getInfo() == null)
                            return false;
                        visitedRef.reset();
                        fields = heapEntry.getInfo().getAllFields();
                        // Kept so finish can hand the entry and its id to the grouping.
                        entry = heapEntry;
                        return true;
                    }


                    @Override
                    public boolean visit(int refID, int refIndex, boolean error) throws IOException
                    {
                        if (refID != -1)
                        {
                            visitedRef.mark(refIndex);
                        }

                        return true;
                    }


                    @Override
                    public void finish() throws IOException
                    {
                        for (int i = 0; i < fields.size(); i++)
                        {
                            Field2 field = fields.get(i);
                            // getHitPercent is an int, so > 49 means at least 50%; an object joins
                            // one group for each such field it leaves unset, so it can appear in
                            // several groups.
                            if (field.getHitPercent() > 49 && !visited.isMarked(i))
                                grouping.addObjectTo(entry, entry.getId(), field);
                        }
                    }
                });
            }
        }

        if (grouping.isEmpty())
            return new HeapDumpSetCollection("There are no fields with at least 50% null values.");
        else
            return grouping.toSortedResult(new KeyedGrouping.KeyFormatter<Field2>()
            {
                @Override
                public String format(Field2 key)
                {
                    // A field next of class Node at 75% is labelled "75% null values in field next
                    // of Node".
                    return key.getHitPercent() + "% null values in field "
                           + key.getName() + " of " + key.getDefiningClass().getName();
                }
            }, new Comparator<Map.Entry<Field2, ObjectIdSet>>()
            {
                @Override
                public int compare(Map.Entry<Field2, ObjectIdSet> o1,
                                   Map.Entry<Field2, ObjectIdSet> o2)
                {
                    // Orders by null percentage descending, then by group size descending: 80%
                    // comes before 60%, and two 60% fields with 12 and 5 objects put the 12 first.
                    int diff = o2.getKey().getHitPercent() - o1.getKey().getHitPercent();
    				if (diff == 0)
    				{
    					return o2.getValue().getObjectCount() - o1.getValue().getObjectCount();
    				}
                    return diff;
                }
            }, "Null Fields");
    }


    /**
     * Returns true at the first instance field of any class whose recorded ratio is at least 50%,
     * otherwise false.
     */
    private boolean hasNullFields()
    {
        Iterator classIt = snapshot.getClassList().values().iterator();
        while (classIt.hasNext())
            for (Field2 field : ((ClassData) classIt.next()).getInstanceFields())
                if (field.getHitPercent() > 49)
                    return true;
        return false;
    }
}
