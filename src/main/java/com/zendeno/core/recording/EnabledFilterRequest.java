package com.zendeno.core.recording;

import java.util.Set;

/**
 * Enable filters request for a method filter.
 */
public class EnabledFilterRequest extends MethodFilterRequest
{
    public EnabledFilterRequest(Set<Long> ids, RecordingSettings source, SequenceSource options)
    {
        // Always enables the filters and sends no tree filter or item list.
        super(true, source, ids, null, null, options);
    }
}
