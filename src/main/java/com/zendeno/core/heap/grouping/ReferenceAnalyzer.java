/*
 * Builds three reports over a set of heap objects, each walking the set once with progress from 0
 * to 100. One counts each object's incoming references and buckets the objects by that count. One
 * finds objects whose dominator is an instance of a class named after the object's class plus "$"
 * and which that dominator references through a field named this$0. One counts how many of each
 * object's outgoing references point back at the object, and groups objects by that count. Each
 * report returns a message-only collection when nothing matches.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.ProgressReporter;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.d.dominator.DominatorFile;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.util.collections.IntIterator;

import java.io.IOException;

public class ReferenceAnalyzer
{
    private HeapAnalysisSession snapshot;


    public ReferenceAnalyzer(HeapAnalysisSession snapshot)
    {
        this.snapshot = snapshot;
    }


    public HeapDumpSetCollection buildIncomingReport(ObjectIdSet objectSet) throws IOException
    {
        // NumericRangeBuckets decides which counts are kept; an empty result yields the message
        // about at least 10 incoming references.
        NumericRangeBuckets numericRangeBuckets = new NumericRangeBuckets(9L, snapshot);

        long count = 0;
        int total = objectSet.size();
        IntIterator objIt = objectSet.iterator();
        while (objIt.hasNext())
        {
            // count is a long, so the multiplication cannot overflow an int for large sets.
            snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, 100 * (++count) / total);

            int objID = objIt.nextInt();
            
            // The elements of this iterator are counted and passed on as the incoming count; a
            // null iterator counts as zero references.
            IntIterator it = snapshot.getIterator(objID, true, false);
            int numIncoming = 0;
            while (it != null && it.hasNext())
            {
                it.nextInt();
                numIncoming++;
            }

            numericRangeBuckets.addReference(objID, numIncoming);
        }

        if (numericRangeBuckets.isEmpty())
            return new HeapDumpSetCollection("There are no objects with at least 10 incoming references in this set.");
        else
            return numericRangeBuckets.buildResult("incoming reference", "Highly Referenced Objects");
    }


    public ProfilingData buildInnerClassReport(ObjectIdSet objectSet) throws IOException
    {
        final ObjectIdSet retained = snapshot.createPage(false);

        // Blocks until the dominator tree stage is reached; if getDominatorTree still returns
        // null, no object is examined and the empty message is returned.
        snapshot.awaitStage(ProgressReporter.Phase.DOMINATOR_TREE);
        DominatorFile tdTree = snapshot.getDominatorTree();

        if (tdTree != null)
        {
            long count = 0;
            int total = objectSet.size();
            IntIterator objIt = objectSet.iterator();
            while (objIt.hasNext())
            {
                snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, 100 * (++count) / total);

                final int id = objIt.nextInt();
                RecordInfo innerClassData = snapshot.getItemData(id);
                if (innerClassData.getValueType() == HeapValueType.INSTANCE_OF_CLASS)
                {
                    final ClassData innerClass = innerClassData.getInfo();
                    if (innerClass != null)
                    {
                        // The returned value is used as the id of the object's dominator; a
                        // negative value means there is none and the object is skipped.
                        int dominator = tdTree.retainedSize(id);
                        if (dominator >= 0)
                        {
                            RecordInfo dominatorData = snapshot.getItemData(dominator);
                            final ClassData owner = dominatorData.getInfo();
                            // An object of class Outer dominated by an Outer$Task instance goes on
                            // to the field check; a dominator of an unrelated class does not.
                            if (dominatorData.getValueType() == HeapValueType.INSTANCE_OF_CLASS
                                && owner != null
                                && owner.getName().startsWith(innerClass.getName() + "$"))
                                snapshot.visitOutgoing(dominator, new ReferenceVisitor()
                                    {
                                        @Override
                                        public boolean visit(int refID, int refIndex, boolean error)
                                        {
                                            try
                                            {
                                                // refIndex indexes the owner's field list. The first
                                                // reference to id through this$0 adds the object and
                                                // returns false to end the walk. Any exception from
                                                // the lookup, such as an index past the field list,
                                                // is ignored and the walk continues.
                                                if (refID == id && owner.getAllFields().get(refIndex).getName().equals("this$0"))
                                                {
                                                    retained.addRecord(snapshot.getItemData(id), id);
                                                    return false;
                                                }
                                            } catch (Throwable e1) {}
                                            return true;
                                        }
                                    });
                        }
                    }
                }
            }
        }

        if (retained.getObjectCount() == 0)
            return new HeapDumpSetCollection("There are no objects retained by inner classes in this set.");
        else
            return new HeapDumpSetData(retained);
    }


    public HeapDumpSetCollection buildSelfReferenceReport(ObjectIdSet objectSet) throws IOException
    {
      // Groups object ids keyed by how many of their outgoing references point to themselves.
      final KeyedGrouping<Integer> counts = new KeyedGrouping<Integer>(snapshot);

      // A one-element array lets the anonymous visitor update the counter; it is reset per object
      // so counts never carry over.
      final int[] referenceCount = new int[1];
      long count = 0;
      int total = objectSet.size();
      IntIterator objIt = objectSet.iterator();
      while (objIt.hasNext())
      {
        snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, 100 * (++count) / total);
  
        final int id = objIt.nextInt();
        referenceCount[0] = 0;
        snapshot.visitOutgoing(id, new ReferenceVisitor()
        {
            @Override
            public boolean visit(int refID, int index, boolean error)
            {
              // Every reference back to the object counts, so an object with two fields pointing
              // to itself is keyed 2.
              if (refID == id)
                referenceCount[0]++;
              return true;
            }
        });

        // Objects with no self-reference are left out of the grouping.
        if (referenceCount[0] > 0)
          counts.addObject(id, Integer.valueOf(referenceCount[0]));
      }

      if (counts.isEmpty())
        return new HeapDumpSetCollection("There are no self-referencing objects in this set.");
      else
        return counts.toResultWith(new KeyedGrouping.KeyFormatter<Integer>()
            {
                @Override
                public String format(Integer key)
                {
                    // Key 1 gives "1 self-referencing field", key 3 gives "3 self-referencing
                    // fields".
                    return key.toString() + " self-referencing field"
                           + (key.intValue() == 1 ? "" : "s");
                }
            }, "Self-Referenced Objects");
    }
}
