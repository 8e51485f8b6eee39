/*
 * Reads a stream of execution sites and merges duplicates as it goes. A new site with the same
 * thread id as an earlier one, whose first-child chain runs through the same methods to the same
 * depth, is dropped and its counts added to that earlier site. Only child 0 is followed at each
 * level.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ExecutionSite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SampleListRecord extends ProfilingData
{
    private List<ExecutionSite> records = new ArrayList<ExecutionSite>();

    public SampleListRecord()
    {
    }

    public List<ExecutionSite> getRecords()
    {
        return records;
    }

    @Override
    public void readFrom(DataReader dataReader, int version) throws IOException
    {
        super.readFrom(dataReader, version);
        // Each site is preceded by a true boolean, and false ends the list.
        while (dataReader.readBoolean())
        {
            ExecutionSite executionSite = new ExecutionSite();
            executionSite.readFrom(dataReader);
            if (!containsEquivalent(records, executionSite))
            {
                records.add(executionSite);
            }
        }
    }

    /**
     * Returns true after merging into the first earlier record that matches, otherwise false so
     * the caller appends. Both trees are stepped down child 0 together, and the roots are not
     * compared.
     */
    private boolean containsEquivalent(List<ExecutionSite> records, ExecutionSite searchFor)
    {
        for (ExecutionSite record : records)
        {
            if (record.getThreadId() == searchFor.getThreadId())
            {
                CallTreeNode recordTree = searchFor.getCallTree();
                CallTreeNode searchForTree = record.getCallTree();

                boolean different = false;
                while (!different && recordTree.getChildCount() > 0 && searchForTree.getChildCount() > 0)
                {
                    recordTree = recordTree.getChild(0);
                    searchForTree = searchForTree.getChild(0);

                    if (recordTree.getData().sameMethod(searchForTree.getData()))
                    {
                        // Nodes for the same method differ only when both line numbers are
                        // non-negative and unequal, so a negative line on either side matches any
                        // line.
                        if (recordTree.getData().getLineNumber() != searchForTree.getData().getLineNumber() &&
                            recordTree.getData().getLineNumber() >= 0 && searchForTree.getData().getLineNumber() >= 0)
                        {
                            different = true;
                        }
                        else if (recordTree.getLineNumber() < 0)
                        {
                            // Here the existing record's node is set to line -5 when the incoming
                            // site's node reports a negative line number; this change stays even
                            // if the chains later differ.
                            searchForTree.getData().setLineNumber((short) -5);
                        }
                    }
                    else
                    {
                        different = true;
                    }
                }
                // A match also needs both chains to end at the same depth, so a longer or shorter
                // chain counts as a different site.
                if (!different && recordTree.getChildCount() == 0 && searchForTree.getChildCount() == 0)
                {
                    // no remarkable difference has been detected
                    addCounts(record.getCallTree(), searchFor.getCallTree());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the count and value of each node in the second chain to the node at the same depth in
     * the first, root included, following child 0; containsEquivalent checks beforehand that both
     * depths are equal.
     */
    private void addCounts(CallTreeNode callTree, CallTreeNode callTree2)
    {
        callTree.getData().setCount(callTree.getData().getCount() + callTree2.getData().getCount());
        callTree.getData().setValue(callTree.getData().getValue() + callTree2.getData().getValue());
        while (callTree.getChildCount() > 0)
        {
            callTree = callTree.getChild(0);
            callTree2 = callTree2.getChild(0);
            callTree.getData().setCount(callTree.getData().getCount() + callTree2.getData().getCount());
            callTree.getData().setValue(callTree.getData().getValue() + callTree2.getData().getValue());
        }
    }

    @Override
    public boolean isStreamable()
    {
        return true;
    }

    @Override
    public boolean isCompound()
    {
        return true;
    }
}
