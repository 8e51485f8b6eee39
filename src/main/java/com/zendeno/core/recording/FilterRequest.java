/*
 * Extends the method filter request with a classes mode and two flags, and always passes a null
 * item list to the parent. write emits the parent's fields first, then three booleans.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.heap.CallTreeNode;

import java.io.IOException;
import java.util.Set;

public class FilterRequest extends MethodFilterRequest
{
    private boolean enabled, verbose;
    private FilteredClassesMode mode;

    public FilterRequest(boolean flag, RecordingSettings source, Set<Long> ids, CallTreeNode filter,
                         SequenceSource options, FilteredClassesMode mode, boolean enabled, boolean verbose)
    {
        super(flag, source, ids, filter, null, options);

        this.mode = mode;
        this.enabled = enabled;
        this.verbose = verbose;
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        super.write(d, version);

        // The mode shrinks to one boolean: true for ADD_FILTERED_CLASSES_TO_CALLING_CLASS, false
        // for the other mode or null.
        d.writeBoolean(mode == FilteredClassesMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS);
        d.writeBoolean(enabled);
        d.writeBoolean(verbose);
    }
}
