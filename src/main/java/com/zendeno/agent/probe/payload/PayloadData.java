/*
 * Holds a call tree payload on the client side, read in the same field order that
 * BasePayloadInfo.write uses. Its times array is the same range of times without the three leading
 * data slots.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;

import java.io.IOException;

/**
 * A call tree payload as read on the client side from what BasePayloadInfo.write wrote: type,
 * probe name, count, time stamp and the times, selected by index from 0.
 */
public class PayloadData {

    /**
     * TIME_LAST 6 minus TIME_FIRST 3 plus 1 gives 4 times. Index 0 here maps to slot 3 there, so
     * BasePayloadInfo.getTime(4) is getTime(1) here.
     */
    public static final int TIME_COUNT = BasePayloadInfo.TIME_LAST - BasePayloadInfo.TIME_FIRST + 1;

    protected int type;
    protected Object descriptor;
    protected int count;
    protected long startTime;
    protected long[] times = new long[TIME_COUNT];
    protected int function;
    private boolean deferred;

    public PayloadData() {
    }

    /**
     * Every time is set to the given time.
     */
    public PayloadData(int type, Object descriptor, long time, int count, int function) {
        this.type = type;
        this.descriptor = descriptor;
        this.count = count;
        this.function = function;
        for (int i = 0; i < times.length; i++) {
            times[i] = time;
        }
    }

    /**
     * The order must match BasePayloadInfo.write: type, descriptor id, count, time stamp, then the
     * four times. The descriptor id is resolved to a probe name through the connection.
     */
    public void readFrom(DataReader in, AgentConnection connection, int version) throws IOException {
        type = in.readInt();
        descriptor = connection.getProbeName(in.readInt());
        count = in.readInt();
        startTime = in.readLong();
        for (int i = 0; i < times.length; i++) {
            times[i] = in.readLong();
        }
    }

    public int getType() {
        return type;
    }

    public Object getDescriptor() {
        return descriptor;
    }

    public int getCount() {
        return count;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTime(int timeSelector) {
        return times[timeSelector];
    }

    /**
     * The cast truncates toward zero, so 10 times 0.25 adds 2, not 2.5.
     */
    public void addTime(PayloadData other, double factor) {
        for (int i = 0; i < times.length; i++) {
            times[i] += (long) (other.times[i] * factor);
        }
    }

    public void substractTime(PayloadData other) {
        for (int i = 0; i < times.length; i++) {
            times[i] -= other.times[i];
        }
    }

    /**
     * Each time is scaled and then truncated, so 7 times 0.5 gives 3.
     */
    public void multiplyTime(double factor) {
        for (int i = 0; i < times.length; i++) {
            times[i] = (long) (times[i] * factor);
        }
    }

    /**
     * After this call, startTime is relative to the VM start instead of absolute.
     */
    public void substractVmStartTime(long vmStartTime) {
        startTime -= vmStartTime;
    }

    public void setDeferred() {
        deferred = true;
    }

    public boolean isDeferred() {
        return deferred;
    }
}
