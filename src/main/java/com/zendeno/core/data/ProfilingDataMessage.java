/*
 * Base for messages that carry one call tree: after the parent fields, a byte equal to 1 means a
 * tree follows, and it is read into the root.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.CallTreeNode;

import java.io.IOException;

public abstract class ProfilingDataMessage extends ProfilingData {

    /**
     * The root is created up front, so getRoot returns an empty node when no tree is sent.
     */
    private CallTreeNode root = new CallTreeNode();

    public CallTreeNode getRoot() {
        return this.root;
    }

    @Override
    public void readFrom(DataReader dataReader, int i3) throws IOException {
        super.readFrom(dataReader, i3);
        if (dataReader.readByte() == 1) {
            this.root.readFrom(dataReader, null);
        }
    }
}
