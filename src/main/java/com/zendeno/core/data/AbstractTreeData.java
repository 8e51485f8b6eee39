/*
 * Reads a call tree before the superclass fields. isAggregated chooses PayloadTreeNode or
 * CallTreeNode as the root, and a leading byte 1 means the tree body follows and is read using the
 * connection. Without that byte the root stays empty, but it is not null after read.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.PayloadTreeNode;

import java.io.IOException;

public abstract class AbstractTreeData extends ProfilingData {
    private CallTreeNode data;
    private AgentConnection source;

    protected abstract boolean isAggregated();

    protected AbstractTreeData(AgentConnection source) {
        this.source = source;
    }

    public CallTreeNode getData() {
        return data;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        // Called at the start of read, so the answer cannot depend on fields that read sets.
        if (isAggregated()) {
            data = new PayloadTreeNode();
        } else {
            data = new CallTreeNode();
        }
        if (dataReader.readByte() == 1) {
            data.readFrom(dataReader, source);
        }
        // the subclasses' fields follow the tree, which their readFrom walks
        super.read(dataReader, version);
    }

    @Override
    public boolean isStreamable() {
        return true;
    }

    @Override
    public boolean isCompound() {
        return true;
    }
}
