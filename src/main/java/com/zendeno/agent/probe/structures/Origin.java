/*
 * Holds a payload's call tree id and thread manager id, copied as primitives from a payload or
 * from another Origin, so later changes to the source leave it unchanged.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class Origin {

    private int callTreeId;
    private long threadManagerId;

    public Origin(Origin other) {
        callTreeId = other.callTreeId;
        threadManagerId = other.threadManagerId;
    }

    public Origin(BasePayloadInfo p) {
        callTreeId = p.getCallTreeId();
        threadManagerId = p.getThreadManagerId();
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public long getThreadManagerId() {
        return threadManagerId;
    }
}
