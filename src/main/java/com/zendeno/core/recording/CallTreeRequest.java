/*
 * Extends the selection request with how filtered classes are attributed and an expanded flag,
 * appending both booleans after the base fields.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.heap.CallTreeNode;

import java.io.IOException;

public class CallTreeRequest extends SelectionRequest {
    private FilteredClassesMode mode;
    private boolean expanded;

    public CallTreeRequest(boolean enabled, RecordingSettings recordingSettings, ObjectScope objectScope, CallTreeNode callTreeNode, boolean includeSubtree, ClassFilter classFilter, FilteredClassesMode filteredClassesMode, boolean expanded) {
        // No item list is passed, so the base request writes an entry count of 0.
        super(enabled, recordingSettings, objectScope, callTreeNode, null, includeSubtree, classFilter);
        this.mode = filteredClassesMode;
        this.expanded = expanded;
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        super.write(output, version);
        // The mode is reduced to one boolean: true only for ADD_FILTERED_CLASSES_TO_CALLING_CLASS,
        // while any other mode or null writes false.
        output.writeBoolean(this.mode == FilteredClassesMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS);
        output.writeBoolean(this.expanded);
    }
}
