/*
 * Holds one root call-tree node and an int-keyed store of further nodes. The same store is handed
 * to the root on every read and write, so nodes filed during reading can later be fetched by index
 * through the getters. writeEmptyFlag is separate: it writes a single false boolean and touches no
 * holder state.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.core.util.collections.maps.HashIntMap;
import com.zendeno.core.util.collections.maps.IntMap;

import java.io.DataOutput;
import java.io.IOException;

public class CallTreeHolder {
    private CallTreeNode2 tree = new CallTreeNode2();
    /**
     * Shared by readTree, writeTree and both getters; getTrees hands out this live map itself, so
     * callers see and can change the same nodes.
     */
    private IntMap<CallTreeNode2> treeStore = new HashIntMap<CallTreeNode2>();

    public void readTree(DataReader in, int sessionVersion, LongLongMap lookup) throws IOException {
        tree.read(in, sessionVersion, treeStore, lookup);
    }

    public static void writeEmptyFlag(DataOutput out) throws IOException {
        out.writeBoolean(false);
    }

    public void writeTree(ProfilingDataOutput out) throws IOException {
        tree.write(out, treeStore);
    }

    public CallTreeNode2 getTreeAt(int i) {
        return treeStore.get(i);
    }

    public IntMap<CallTreeNode2> getTrees() {
        return treeStore;
    }
}
