package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Pairs a call tree id with a thread manager id. equals and hashCode are not overridden, so
 * instances compare by identity.
 */
public class CallTreeThreadId {

    private int callTreeId;
    private long threadManagerId;

    public CallTreeThreadId(CallTreeThreadId other) {
        callTreeId = other.callTreeId;
        threadManagerId = other.threadManagerId;
    }

    public CallTreeThreadId(BasePayloadInfo p) {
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
