package com.zendeno.core.protocol.request.heap;

import com.zendeno.core.report.request.BaseRequest;

/**
 * Set request that the agent answers (by allocation owner); the analysis only fills in the selection.
 */
public class OwnerFilterRequest extends BaseRequest {
    /**
     * Carries only the set id; the selection is filled in later.
     */
    public OwnerFilterRequest(int setId) {
        super(setId);
    }
}
