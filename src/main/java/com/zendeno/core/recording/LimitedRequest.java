/*
 * Adds a limit to a method-filter request, appending it and a fixed zero int after the inherited
 * fields.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.heap.CallTreeNode;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class LimitedRequest
        extends MethodFilterRequest {
    private int limit2 = 0;

    /**
     * The boolean form maps true to a limit of 10000 and false to 0, then delegates.
     */
    public LimitedRequest(RecordingSettings recordingSettings, Set<Long> set, CallTreeNode callTreeNode, List<CallTreeNode.CallTreeNodeItem> list, SequenceSource sequenceSource, boolean limited) {
        this(recordingSettings, set, callTreeNode, list, sequenceSource, limited ? 10000 : 0);
    }

    public LimitedRequest(RecordingSettings recordingSettings, Set<Long> set, CallTreeNode callTreeNode, List<CallTreeNode.CallTreeNodeItem> list, SequenceSource sequenceSource, int limit2) {
        super(true, recordingSettings, set, callTreeNode, list, sequenceSource);
        this.limit2 = limit2;
    }

    /**
     * Stores limit in the inherited limit field while limit2 stays 0, so write emits 0 for it; no
     * method ids, node or items are passed, and the source is ALL.
     */
    public LimitedRequest(RecordingSettings recordingSettings, int limit) {
        super(true, recordingSettings, null, null, null, SequenceSource.ALL);
        this.limit = limit;
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        super.write(output, version);
        output.writeInt(this.limit2);
        output.writeInt(0);
    }
}
