/*
 * Reads a tree record whose root is a PayloadTreeNode, then reads an int scale factor. Unless
 * AgentConnection.omitSanitize is set, it walks the tree and rescales the times of every payload
 * item by that factor.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.PayloadTreeNode;
import com.zendeno.core.util.AbstractVisitor;

import java.io.IOException;

public class ExtendedTreeRecord extends TreeRecord
{
    public ExtendedTreeRecord(AgentConnection source)
    {
        super(source);
    }

    @Override
    protected boolean isArrayTree()
    {
        // Returning true makes TreeRecord.readFrom build a PayloadTreeNode root instead of a plain
        // CallTreeNode.
        return true;
    }

    @Override
    public void readFrom(DataReader dataReader, int version) throws IOException
    {
        super.readFrom(dataReader, version);
        // The scale int follows the tree in the stream, so it is read even when no tree was sent
        // or rescaling is skipped, which keeps the reader aligned.
        int scale = dataReader.readInt();
        if (!AgentConnection.omitSanitize && getTree() != null)
        {
            // getTree() is null when the flag byte was not 1, so this call runs only when a tree
            // was present. Only payload items are rescaled, and every node is visited.
            getTree().accept(new AbstractVisitor()
            {
                @Override
                public boolean preVisit(Object object)
                {
                    CallTreeNode.CallTreeNodeItem item = (CallTreeNode.CallTreeNodeItem) object;
                    return visitItem(item);
                }

                public boolean visitItem(CallTreeNode.CallTreeNodeItem item)
                {
                    if (item instanceof PayloadTreeNode.PayloadTreeNodeData)
                    {
                        ((PayloadTreeNode.PayloadTreeNodeData) item).scaleTimes(scale);
                    }
                    return true;
                }
            });
        }
    }
}
