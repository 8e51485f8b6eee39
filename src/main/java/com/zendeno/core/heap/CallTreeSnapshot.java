/*
 * Reads one thread's pair of call trees from a snapshot stream: the thread id, then a full tree
 * and a filtered tree, each preceded by a presence byte. Writing is not supported, and
 * getDisplayTree picks which of the two trees to show.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class CallTreeSnapshot implements SnapshotSerializable {
    private Integer threadId;
    private CallTreeNode fullTree;
    private CallTreeNode filteredTree;

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        this.threadId = dataReader.readInt();

        // A tree whose flag byte is not 1 stays an empty node, so both trees are non-null once
        // read has run.
        fullTree = new CallTreeNode();
        if (dataReader.readByte() == 1) {
            fullTree.readFrom(dataReader, null);
        }

        filteredTree = new CallTreeNode();
        if (dataReader.readByte() == 1) {
            filteredTree.readFrom(dataReader, null);
        }
    }

    @Override
    public void write(ProfilingDataOutput dataOutput, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Integer getThreadId() {
        return threadId;
    }

    public CallTreeNode getFullTree() {
        return fullTree;
    }

    public CallTreeNode getFilteredTree() {
        return filteredTree;
    }

    @Override
    public String toString() {
        return threadId + ":\n" + fullTree.toString() + "\n";
    }

    public CallTreeNode getDisplayTree() {
        // A missing or childless filtered tree falls back to the full tree.
        if (filteredTree == null || filteredTree.getChildCount() <= 0) {
            return fullTree;
        }
        return filteredTree;
    }
}
