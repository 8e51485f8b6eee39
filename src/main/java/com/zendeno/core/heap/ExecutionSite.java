/*
 * One recorded execution site: a thread id, a parsed descriptor and a call tree, filled by
 * readFrom from a data stream.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class ExecutionSite {
    /**
     * Created empty up front, so getCallTree never returns null even when the stream carries no
     * tree.
     */
    private CallTreeNode callTree = new CallTreeNode();
    private long threadId;
    private ExecutionSiteDescriptor descriptor;

    public CallTreeNode getCallTree() {
        return callTree;
    }

    public long getThreadId() {
        return threadId;
    }

    public ExecutionSiteDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Reads in a fixed order: id, UTF descriptor string, then a flag. When the flag is false the
     * call tree stays the empty node from construction.
     */
    public void readFrom(DataReader dataReader) throws IOException {
        threadId = dataReader.readId();
        descriptor = ExecutionSiteDescriptor.parse(dataReader.readUTF());
        if (dataReader.readBoolean()) { // has call tree?
            callTree.readFrom(dataReader, null);
        }
    }

    @Override
    public String toString() {
        return "ExecutionSite{" +
                "callTree=" + callTree +
                ", threadId=" + threadId +
                ", executionSiteDescriptor=" + descriptor +
                '}';
    }
}
