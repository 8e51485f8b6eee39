package com.zendeno.core.protocol.request.heap;

import com.zendeno.core.report.request.BaseRequest;

/**
 * Grouped form of OwnerFilterRequest; also answered by the agent.
 */
public class OwnerFilterGroupRequest extends BaseRequest {
    /**
     * Carries only the set id; the grouping is not held here.
     */
    public OwnerFilterGroupRequest(int setId) {
        super(setId);
    }
}
