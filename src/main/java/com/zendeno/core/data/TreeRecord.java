/*
 * Reads an optional call tree after the base fields: a flag byte of 1 means a tree follows, read
 * with the connection given at construction. Subclasses choose the root type through isArrayTree.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.PayloadTreeNode;

import java.io.IOException;

public class TreeRecord extends ProfilingData
{
    private AgentConnection source;
    private CallTreeNode tree;

    public TreeRecord(AgentConnection source)
    {
        this.source = source;
    }

    public CallTreeNode getTree()
    {
        return tree;
    }

    @Override
    public void readFrom(DataReader dataReader, int version) throws IOException
    {
        super.readFrom(dataReader, version);
        // Any other flag value leaves tree null, so callers of getTree() must handle null.
        if (dataReader.readByte() == 1)
        {
            if (isArrayTree())
            {
                tree = new PayloadTreeNode();
            }
            else
            {
                tree = new CallTreeNode();
            }
            tree.readFrom(dataReader, source);
        }
    }

    /**
     * Returns false here, which gives a CallTreeNode root; an override that returns true gives a
     * PayloadTreeNode.
     */
    protected boolean isArrayTree()
    {
        return false;
    }

    @Override
    public boolean isStreamable()
    {
        return false;
    }

    @Override
    public boolean isCompound()
    {
        return false;
    }
}
