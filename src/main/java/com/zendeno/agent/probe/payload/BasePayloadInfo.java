package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.PayloadInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A payload: a description with a count and times, recorded at a position in a call tree of a
 * thread. The timing data is filled natively into seven slots (see copyData); getTime(4) is the
 * elapsed time in microseconds.
 */
public class BasePayloadInfo implements PayloadInfo, Cloneable {

    /**
     * Slots of the timing data filled by ProbeHandler.fillPayloadInfo0: call tree id, thread
     * manager id, time stamp in microseconds, then the times from TIME_FIRST to TIME_LAST.
     */
    public static final int DATA_CALL_TREE_ID = 0;
    public static final int DATA_THREAD_ID = 1;
    public static final int DATA_TIME_STAMP = 2;
    public static final int TIME_FIRST = 3;
    public static final int TIME_LAST = 6;
    public static final int DATA_SIZE = 7;

    protected Object descriptor;
    protected int type;
    /**
     * A new payload counts as one call.
     */
    protected int count = 1;
    protected int callTreeId;
    protected long threadManagerId;
    protected long timeStampMicro;
    /**
     * The array is indexed by data slot, so only indexes TIME_FIRST to TIME_LAST (3 to 6) hold
     * times and 0 to 2 stay unused.
     */
    protected long[] times = new long[DATA_SIZE];
    private boolean invalid;

    public BasePayloadInfo() {
    }

    public BasePayloadInfo(String description) {
        this.descriptor = description;
    }

    public BasePayloadInfo(Object descriptor) {
        this.descriptor = descriptor;
    }

    public BasePayloadInfo(ProbeContext2 context, String description) {
        setDescription(context, description);
    }

    /**
     * Copies description, type, count, position and times of another payload.
     */
    protected void copyFrom(BasePayloadInfo source) {
        descriptor = source.getDescriptor();
        type = source.getType();
        count = source.getCount();
        callTreeId = source.callTreeId;
        threadManagerId = source.threadManagerId;
        timeStampMicro = source.timeStampMicro;
        // The times are cloned, so merging into the copy leaves the source unchanged.
        times = source.times.clone();
    }

    public int getType() {
        return type;
    }

    public Object getDescriptor() {
        return descriptor;
    }

    public String getDescription() {
        return descriptor == null ? null : descriptor.toString();
    }

    /**
     * With a context the description is interned as a probe name.
     */
    public void setDescription(ProbeContext2 context, String description) {
        // Without a context, the raw string is kept as the descriptor.
        descriptor = context == null ? description : context.getRecorder().lookupValue(description);
    }

    public ProbeName getZendeNoDescriptor() {
        // The name is looked up once and then replaces the original descriptor.
        if (!(descriptor instanceof ProbeName)) {
            descriptor = ProbeHandler.getZendeNoDescriptor(descriptor);
        }
        return (ProbeName) descriptor;
    }

    /**
     * Puts the probe names of this payload into a descriptor table that is being rebuilt.
     */
    public void addAllDescriptors(ConcurrentHashMap<String, ProbeName> descriptors) {
        ProbeName name = getZendeNoDescriptor();
        // The table is keyed by string, so a name with the same text replaces the earlier one.
        descriptors.put(name.toString(), name);
        Collection<BasePayloadInfo> secondaryPayloads = getSecondaryPayloads();
        if (secondaryPayloads != null) {
            for (BasePayloadInfo secondaryPayload : secondaryPayloads) {
                secondaryPayload.addAllDescriptors(descriptors);
            }
        }
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    public long getThreadManagerId() {
        return threadManagerId;
    }

    public long getTimeStampMicro() {
        return timeStampMicro;
    }

    public long getTime(int index) {
        return times[index];
    }

    /**
     * Takes over the natively filled timing data.
     */
    public void copyData(long[] data) {
        // The call tree id is narrowed to an int.
        callTreeId = (int) data[DATA_CALL_TREE_ID];
        threadManagerId = data[DATA_THREAD_ID];
        timeStampMicro = data[DATA_TIME_STAMP];
        // Slots 3 to 6 are copied to the same indexes; slots 0 to 2 go to their own fields.
        for (int i = TIME_FIRST; i <= TIME_LAST; i++) {
            times[i] = data[i];
        }
    }

    public void initTimestamp(BasePayloadInfo timing) {
        timeStampMicro = timing.timeStampMicro;
    }

    public void initTime(BasePayloadInfo timing) {
        for (int i = TIME_FIRST; i <= TIME_LAST; i++) {
            times[i] = timing.times[i];
        }
    }

    /**
     * The times taken at the start become the times elapsed until the given end timing.
     */
    public void calcDifference(BasePayloadInfo end) {
        for (int i = TIME_FIRST; i <= TIME_LAST; i++) {
            // For example, a start of 100 and an end of 250 leave 150 in each time slot.
            times[i] = end.times[i] - times[i];
        }
    }

    /**
     * Ends the timing started when the payload was filled; returns the elapsed time.
     */
    public long calculateTime(InterceptorContext context) {
        ((ProbeContext2) context).getRecorder().writePayload(this);
        // Slot 4 holds the elapsed time in microseconds.
        return getTime(4);
    }

    public void discardTime() {
        for (int i = TIME_FIRST; i <= TIME_LAST; i++) {
            times[i] = 0;
        }
    }

    public void addTime(BasePayloadInfo other, double factor) {
        for (int i = TIME_FIRST; i <= TIME_LAST; i++) {
            // The scaled value is truncated toward zero, so 7 times 0.5 adds 3.
            times[i] += (long) (other.times[i] * factor);
        }
    }

    public void substractTime(BasePayloadInfo other) {
        for (int i = TIME_FIRST; i <= TIME_LAST; i++) {
            times[i] -= other.times[i];
        }
    }

    public void merge(BasePayloadInfo other) {
        // Only count and times add up; description, position and time stamp stay those of this
        // payload.
        count += other.getCount();
        addTime(other, 1.0);
    }

    public void clear() {
        // After clear the count is 0, not the initial 1.
        count = 0;
        discardTime();
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public Collection<BasePayloadInfo> getSecondaryPayloads() {
        return null;
    }

    /**
     * The call tree form, read back by PayloadData.readFrom.
     */
    public void write(DataOutputStream out) throws IOException {
        // The order must match PayloadData.readFrom. It is three ints and five longs, 52 bytes,
        // and leaves out call tree and thread.
        out.writeInt(getType());
        out.writeInt(getZendeNoDescriptor().getId());
        out.writeInt(getCount());
        out.writeLong(timeStampMicro);
        for (int i = TIME_FIRST; i <= TIME_LAST; i++) {
            out.writeLong(times[i]);
        }
    }

    /**
     * The stored form, read back by StoredPayloadInfo.read; with secondary payloads they follow,
     * each preceded by true and ended by false.
     */
    public void save(DataOutputStream out, boolean secondary) throws IOException {
        // The order differs from write: position fields come before the time stamp and count after
        // it. It must match StoredPayloadInfo.read.
        out.writeInt(getType());
        out.writeInt(getZendeNoDescriptor().getId());
        out.writeInt(callTreeId);
        out.writeLong(threadManagerId);
        out.writeLong(timeStampMicro);
        out.writeInt(getCount());
        for (int i = TIME_FIRST; i <= TIME_LAST; i++) {
            out.writeLong(times[i]);
        }
        if (secondary) {
            Collection<BasePayloadInfo> secondaryPayloads = getSecondaryPayloads();
            if (secondaryPayloads != null) {
                for (BasePayloadInfo secondaryPayload : secondaryPayloads) {
                    out.writeBoolean(true);
                    // Secondaries are saved without their own secondaries, so only one level is
                    // written, which is what ExtendedPayloadInfo reads.
                    secondaryPayload.save(out, false);
                }
            }
            // The terminating false is written even when there are no secondary payloads.
            out.writeBoolean(false);
        }
    }

    public Object clone() {
        try {
            BasePayloadInfo clone = (BasePayloadInfo) super.clone();
            // Without its own times array, a clone would share its times with the original; the
            // descriptor is still shared.
            clone.times = times.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Payloads are equal when type, description, call tree and thread are equal, so equal payloads
     * of one call tree are merged.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BasePayloadInfo)) return false;

        BasePayloadInfo that = (BasePayloadInfo) o;

        // Descriptions are compared as strings; count and times do not matter. hashCode uses the
        // same fields.
        if (getType() != that.getType()) return false;
        if (callTreeId != that.callTreeId) return false;
        if (threadManagerId != that.threadManagerId) return false;
        String description = getDescription();
        return description != null ? description.equals(that.getDescription()) : that.getDescription() == null;
    }

    public int hashCode() {
        String description = getDescription();
        int result = getType();
        result = 31 * result + callTreeId;
        result = 31 * result + (int) (threadManagerId ^ (threadManagerId >>> 32));
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }

    public String toString() {
        return "BasePayloadInfo{" +
                "type=" + getType() +
                ", description='" + getDescription() + '\'' +
                ", count=" + getCount() +
                ", callTreeId=" + callTreeId +
                ", threadManagerId=" + threadManagerId +
                ", time=" + getTime(4) +
                '}';
    }
}
