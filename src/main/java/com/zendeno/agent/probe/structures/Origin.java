package com.zendeno.agent.probe.structures;

/**
 * Where a payload started: call tree, thread and time stamp.
 */
public class Origin {

    protected int callTreeId;
    protected long threadManagerId;
    protected long timeStampMicro;

    protected Origin() {
    }

    public Origin(Origin origin) {
        this.callTreeId = origin.callTreeId;
        this.threadManagerId = origin.threadManagerId;
        this.timeStampMicro = origin.timeStampMicro;
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public long getThreadManagerId() {
        return threadManagerId;
    }

    public long getTimeStampMicro() {
        return timeStampMicro;
    }
}
