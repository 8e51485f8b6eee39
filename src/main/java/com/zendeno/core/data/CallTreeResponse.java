/*
 * Reads an aggregated CPU call tree from the agent through the parent reader, then a list of
 * filter tags, a VM start time and a time factor. Unless AgentConnection.omitSanitize is set, the
 * tree is then walked and the times in each payload node are scaled by that factor. The filter
 * tags are checked as a path of children from the root. If any step is missing, both the filters
 * and the start time are reset. shiftVmStartTime walks the tree again later and subtracts a given
 * start time from the probe event payloads of each visited item.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.PayloadTreeNode;
import com.zendeno.core.heap.ProbeEventData;
import com.zendeno.core.heap.TaggedRef;
import com.zendeno.core.util.AbstractVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallTreeResponse extends AbstractTreeData {
    private long vmStartTime;
    private List<TaggedRef> filters;

    public CallTreeResponse(AgentConnection agentConnection) {
        super(agentConnection);
    }

    public PayloadTreeNode getCpuTree() {
        return (PayloadTreeNode) getData();
    }

    @Override
    protected boolean isAggregated() {
        return true;
    }

    public long getVmStartTime() {
        return this.vmStartTime;
    }

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        super.readFrom(dataReader, i);
        int readInt = dataReader.readInt();
        // A count of zero or less leaves filters null, which also skips the path check below.
        if (readInt > 0) {
            this.filters = new ArrayList(readInt);
            for (int i2 = 0; i2 < readInt; i2++) {
                TaggedRef taggedRef = new TaggedRef();
                // Each tag is read with the same format version that was passed to this method.
                taggedRef.read(dataReader, i);
                this.filters.add(taggedRef);
            }
        }
        this.vmStartTime = dataReader.readLongValue();
        final int timeFactor = dataReader.readInt();
        if (!AgentConnection.omitSanitize) {
            getCpuTree().accept(new AbstractVisitor() {
                public boolean visitItem(CallTreeNode.CallTreeNodeItem callTreeNodeItem) {
                    // Items of other kinds are visited but left unscaled, and returning true
                    // continues the walk either way.
                    if (callTreeNodeItem instanceof PayloadTreeNode.PayloadTreeNodeData) {
                        ((PayloadTreeNode.PayloadTreeNodeData) callTreeNodeItem).scaleTimes(timeFactor);
                        return true;
                    }
                    return true;
                }

                @Override
                public boolean preVisit(Object obj) {
                    return visitItem((CallTreeNode.CallTreeNodeItem) obj);
                }
            });
        }
        if (this.filters != null) {
            // walk the filter path; drop it if a node on the path no longer exists
            CallTreeNode cpuTree = getCpuTree();
            int i3 = 0;
            // The loop body is empty. Each step replaces cpuTree with the child that matches the
            // next tag, and the loop stops when the tags run out or a lookup gives null. For
            // example, with tags [a, b] and a root that has child a but where a has no child b,
            // cpuTree ends as null.
            for (; i3 < this.filters.size() && cpuTree != null; cpuTree = cpuTree.findChild(this.filters.get(i3)), i3++) {
            }
            if (cpuTree == null) {
                this.filters = null;
                // The start time is cleared together with the filters, so neither survives without
                // the other.
                this.vmStartTime = 0L;
            }
        }
    }

    public List<TaggedRef> getFilters() {
        return this.filters;
    }

    public void shiftVmStartTime(final long startTime) {
        getCpuTree().accept(new AbstractVisitor() {
            public boolean visitItem(CallTreeNode.CallTreeNodeItem callTreeNodeItem) {
                // Every visited item is cast to PayloadTreeNodeData, so the tree must hold only
                // such items for this walk to complete.
                for (ProbeEventData probeEventData : ((PayloadTreeNode.PayloadTreeNodeData) callTreeNodeItem).getPayloads()) {
                    probeEventData.substractVmStartTime(startTime);
                }
                return true;
            }

            @Override
            public boolean preVisit(Object obj) {
                return visitItem((CallTreeNode.CallTreeNodeItem) obj);
            }
        });
    }
}
