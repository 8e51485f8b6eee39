/*
 * Extends the selection request with a maximum count and a threshold, appended as two ints after
 * the base fields.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.heap.CallTreeNode;

import java.io.IOException;
import java.util.List;

public class ThresholdRequest extends SelectionRequest {
    /**
     * 0 when built unlimited through the boolean constructor.
     */
    private int maxCount;
    private int threshold;

    /**
     * Takes threshold before maxCount, but write sends maxCount first.
     */
    public ThresholdRequest(boolean enabled, RecordingSettings recordingSettings, ObjectScope objectScope, CallTreeNode callTreeNode, List<CallTreeNode.CallTreeNodeItem> list, boolean includeSubtree, ClassFilter classFilter, int threshold, int maxCount) {
        super(enabled, recordingSettings, objectScope, callTreeNode, list, includeSubtree, classFilter);
        this.maxCount = maxCount;
        this.threshold = threshold;
    }

    /**
     * The boolean form fixes threshold at 0 and sets maxCount to 10000 when limited, else 0;
     * limited=true writes 10000 then 0.
     */
    public ThresholdRequest(boolean enabled, RecordingSettings recordingSettings, ObjectScope objectScope, CallTreeNode callTreeNode, List<CallTreeNode.CallTreeNodeItem> list, boolean includeSubtree, ClassFilter classFilter, boolean limited) {
        this(enabled, recordingSettings, objectScope, callTreeNode, list, includeSubtree, classFilter, 0, limited ? 10000 : 0);
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        super.write(output, version);
        output.writeInt(this.maxCount);
        output.writeInt(this.threshold);
    }
}
