/*
 * Tracks one probed object: its start and end times, a set of running sums fed by sample events,
 * and a log of state changes, all serialized by write and restored by read in the same field
 * order. currentState is changed by end, addSample, setCurrentState and rebind. sample appends
 * (time, state) pairs to the log only when that value differs from the last one logged. Mutators
 * set the changed flag and write clears it. Sums and the state log are read and changed under the
 * object's monitor, so sampling, adding and writing do not interleave on them.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.ProbeNameByKey;
import com.zendeno.agent.probe.context.AbstractRecorder;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.PrimaryProbeEvent;
import com.zendeno.agent.util.collections.stats.IntList;
import com.zendeno.agent.util.collections.stats.StateLog;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

/**
 * An object tracked by a probe, with its lifetime, sampled state history and sums.
 */
public class ControlObject {
    /**
     * Comes from the start event, from a recorder lookup, or from a probe-name id on read;
     * getControlObject exposes it only when it is a ProbeName.
     */
    private Object descriptor;
    private long startTime;
    private long endTime;

    private IntList stateTime;
    private StateLog state;

    /**
     * Holds one entry per sum name and at least one; addSample picks the entry by sumId.
     */
    private Sums[] sums;

    /**
     * Set by each mutator and cleared at the end of write, so isChanged reports whether another
     * write would carry new data.
     */
    private transient boolean changed = true;

    /**
     * Written by setCurrentState and read by sample without the lock, hence volatile; it starts at
     * 3 like lastSampledState, so a fresh object logs nothing until its state differs.
     */
    private volatile int currentState = 3;
    private transient int lastSampledState = 3;

    private int id;

    private int type;
    private Object[] additionalData;

    public ControlObject() {
    }

    /**
     * Sizing example: three sum names and two additional-data entries give three Sums, each with a
     * two-long additional array; no sum names still gives one Sums, and no additional data leaves
     * those arrays null.
     */
    public ControlObject(int id, MetaDataImpl metaData) {
        this.id = id;

        if (metaData != null) {
            sums = new Sums[metaData.getSumNames().length == 0 ? 1 : metaData.getSumNames().length];
            int additionalDataSize = metaData.getAdditionalData().size();
            for (int i = 0; i < sums.length; i++) {
                sums[i] = new Sums(additionalDataSize > 0 ? new long[additionalDataSize] : null);
            }
        } else {
            sums = new Sums[1];
            sums[0] = new Sums((long[]) null);
        }
    }

    public ControlObject(int id, MetaDataImpl metaData, AbstractRecorder recorder, String descriptorString) {
        this(id, metaData);
        descriptor = recorder.lookupValue(descriptorString);
    }

    /**
     * Without an event, descriptor and startTime are left as they are.
     */
    public synchronized void start(PrimaryProbeEvent startEvent) {
        if (startEvent != null) {
            descriptor = startEvent.getDescriptor();
            startTime = startEvent.getStartTime();
        }
    }

    /**
     * endTime is the end event's start time; the state becomes 2 and the object is marked changed
     * even without an event, in which case hasEnded stays false unless an end time was set
     * earlier.
     */
    public synchronized void end(PrimaryProbeEvent endEvent) {
        if (endEvent != null) {
            endTime = endEvent.getStartTime();
        }
        currentState = 2;
        changed = true;
    }

    public void setCurrentState(int s) {
        currentState = s;
    }

    /**
     * sumId must index sums, and state is the step added to that entry's count; currentState then
     * becomes the event type or falls back to 3. Nothing happens when sums is null.
     */
    public synchronized void addSample(PrimaryProbeEvent sampleEvent, int sumId, int state, boolean setCurrentState) {
        if (sums != null) {
            sums[sumId].add(sampleEvent, state);
            changed = true;

            if (setCurrentState) {
                currentState = sampleEvent.getEventType();
            } else {
                currentState = 3;
            }
        }
    }

    /**
     * Whether the object was modified since the flag was last cleared at the end of <code>write</code>.
     */
    public boolean isChanged() {
        return changed;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Sums getSum(int i) {
        return sums[i];
    }

    public int getId() {
        return id;
    }

    public ProbeName getControlObject() {
        return descriptor instanceof ProbeName ? (ProbeName) descriptor : null;
    }

    /**
     * The order written here is version, id, name id (0 without a ProbeName), start, end, type,
     * additional data, current state, sums, then the state log, and read must follow it exactly.
     */
    public void write(DataOutput out, MetaDataImpl metaData, Set<ProbeName> probeNames, boolean reset) throws IOException {
        out.writeInt(getVersion());
        out.writeInt(id);
        ProbeName pn = getControlObject();
        out.writeInt(pn == null ? 0 : pn.getId());
        // The name is collected for the caller unless this is a resetting write and the name is
        // enabled.
        if (probeNames != null && pn != null && !(reset && pn.isEnabled())) {
            probeNames.add(pn);
        }
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeInt(type);
        BaseProbeEvent.writeAdditionalData(out, metaData == null ? null : metaData.getAdditionalControlObjectData(), this.additionalData);

        out.writeInt(currentState);

        // Sums and the state log are written under the lock so addSample and sample cannot change
        // them halfway through.
        synchronized (this) {
            if (sums != null) {
                out.writeInt(sums.length);
                for (Sums s : sums) {
                    s.write(out);
                }
            } else {
                out.writeInt(0);
            }

            // Each log entry is written as a byte state followed by an int time.
            int c = getStateTime() == null ? 0 : getStateTime().size();
            out.writeInt(c);
            for (int i = 0; i < c; i++) {
                out.writeByte(getState().get(i));
                out.writeInt(getStateTime().get(i));
            }
            // A resetting write empties the log after writing it, so the next write carries only
            // changes sampled since.
            if (reset) {
                if (getStateTime() != null) {
                    getStateTime().clear();
                    getState().clear();
                }
            }
        }
        changed = false;
    }

    public int getVersion() {
        return 0;
    }

    public void setVersion(int version) {
    }

    /**
     * State pairs are appended to whatever log already exists; lastEventSchema must be non-null
     * because its control-object data layout drives the additional-data read.
     */
    public void read(DataInput in, ProbeNameByKey probeNames, EventSchema lastEventSchema, int format) throws IOException {
        setVersion(in.readInt());
        id = in.readInt();
        // The stored name id is turned back into a descriptor through probeNames.
        descriptor = probeNames.getProbeName(in.readInt());

        startTime = in.readLong();
        endTime = in.readLong();
        type = in.readInt();
        additionalData = BaseProbeEvent.readAdditionalData(in, lastEventSchema.getAdditionalControlObjectData());

        currentState = in.readInt();

        sums = new Sums[in.readInt()];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = new Sums(in);
        }

        int c = in.readInt();
        getState().ensureCapacity(c);
        getStateTime().ensureCapacity(c);
        for (int i = 0; i < c; i++) {
            getState().add(in.readByte());
            getStateTime().add(in.readInt());
        }
    }

    /**
     * The state is compared outside the lock, so an unchanged state costs no locking. Example:
     * currentState 5, lastSampledState 3 and sampleTime 12345 log (1234, 5); with resetState the
     * state returns to 3, so a later sample with no new event logs (time, 3).
     */
    public void sample(long sampleTime, boolean resetState) {
        if (lastSampledState != currentState) {
            synchronized (this) {
                // The time is divided by 10 and narrowed to int to fit the log's int entries.
                getStateTime().add((int) (sampleTime / 10L));
                getState().add((byte) currentState);
                lastSampledState = currentState;
                changed = true;
            }
        }
        if (resetState) {
            currentState = 3;
        }
    }

    /**
     * Created on first use; read, write and sample go through these getters, so the fields may
     * stay null until then.
     */
    protected StateLog getState() {
        if(state == null) {
            state = new StateLog();
        }
        return state;
    }

    protected IntList getStateTime() {
        if(stateTime == null) {
            stateTime = new IntList();
        }
        return stateTime;
    }

    protected void setStateTime(IntList stateTime) {
        this.stateTime = stateTime;
    }

    protected void setState(StateLog state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
        changed = true;
    }

    public int getType() {
        return type;
    }

    public void setAdditionalData(Object[] additionalData) {
        this.additionalData = additionalData;
        changed = true;
    }

    /**
     * Ignored when metaData is null or idx is past the declared size; the array is allocated at
     * the full declared size on first use.
     */
    public void setAdditionalDataAt(int idx, Object o, MetaDataImpl metaData) {
        if (metaData != null && metaData.getAdditionalControlObjectData().size() > idx) {
            if (this.additionalData == null) {
                additionalData = new Object[metaData.getAdditionalControlObjectData().size()];
            }
            this.additionalData[idx] = o;
            changed = true;
        }
    }

    public Object[] getAdditionalData() {
        return additionalData;
    }

    public Object getDescriptor() {
        return descriptor;
    }

    /**
     * Re-resolves the descriptor by its string form in the new recorder, then drops the state log,
     * zeroes every sum and sets both state fields back to 3; start and end times are kept.
     */
    public void rebind(AbstractRecorder recorder) {
        if (descriptor != null) {
            descriptor = recorder.lookupValue(descriptor.toString());
        }

        synchronized(this) {
            currentState = 3;
            lastSampledState = 3;
            state = new StateLog();
            stateTime = new IntList();
            if (sums != null) {
                for (Sums s : sums) {
                    s.reset();
                }
            }
            changed = true;
        }
    }

    /**
     * Whether the Control Object has ended.
     * @return <code>true</code> if the control object has ended, <code>false</code> otherwise
     */
    public boolean hasEnded() {
        return endTime > 0;
    }

    /**
     * Running totals for one sum: count adds the step given by addSample, duration the event
     * durations, aux the event throughputs, plus one positional total per additional-data entry.
     */
    public static class Sums {
        private long count;
        private long duration;
        private long aux;
        private long[] additionalSums;

        /**
         * Reads the layout produced by write; a count of zero leaves additionalSums null.
         */
        private Sums(DataInput in) throws IOException {
            count = in.readLong();
            duration = in.readLong();
            aux = in.readLong();
            int c = in.readInt();
            if (c > 0) {
                additionalSums = new long[c];
                for (int i = 0; i < c; i++) {
                    additionalSums[i] = in.readLong();
                }
            }
        }

        private Sums(long[] additionalSums) {
            this.additionalSums = additionalSums;
        }

        public long getCount() {
            return count;
        }

        public long getDuration() {
            return duration;
        }

        public long getAux() {
            return aux;
        }

        /**
         * Any index without a stored total, including when there is no array, reads as 0.
         */
        public long getAdditionalSum(int i) {
            if (additionalSums == null || i > additionalSums.length - 1) {
                return 0;
            }
            return additionalSums[i];
        }

        private void add(PrimaryProbeEvent sampleEvent, int countStep) {
            count += countStep;
            duration += sampleEvent.getDuration();
            aux += sampleEvent.getThroughput();

            Object[] sampleAdditionalData = sampleEvent.getAdditionalData();
            // Additional data is skipped when the sample has more entries than there are totals;
            // otherwise Integer and Long values are added by position and other types are ignored.
            // Example: totals [5, 0] and sample [2, "x"] give [7, 0].
            if (sampleAdditionalData == null || additionalSums == null || sampleAdditionalData.length > additionalSums.length) {
                return;
            }
            for (int i = 0; i < sampleAdditionalData.length; i++) {
                Object o = sampleAdditionalData[i];
                if (o instanceof Integer) {
                    additionalSums[i] += (Integer) o;
                } else if (o instanceof Long) {
                    additionalSums[i] += (Long) o;
                }
            }
        }

        /**
         * A null array is written as length 0, which the reading constructor turns back into null.
         */
        private void write(DataOutput out) throws IOException {
            out.writeLong(count);
            out.writeLong(duration);
            out.writeLong(aux);
            if (additionalSums != null) {
                out.writeInt(additionalSums.length);
                for (long i : additionalSums) {
                    out.writeLong(i);
                }
            } else {
                out.writeInt(0);
            }
        }

        @Override
        public String toString() {
            return "Sums{" +
                    "otherTypeCount=" + count +
                    ", otherTypeDuration=" + duration +
                    ", otherTypeAdditionalDataSums=" + Arrays.toString(additionalSums) +
                    '}';
        }

        /**
         * The array is zeroed in place, so its size stays the same across a reset.
         */
        public void reset() {
            count = 0;
            duration = 0;
            aux = 0;
            if (additionalSums != null) {
                for (int i = 0; i < additionalSums.length; i++) {
                    additionalSums[i] = 0;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ControlObjectInfo{" +
                "descriptor=" + descriptor +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", stateTime=" + getStateTime() +
                ", state=" + getState() +
                ", sums=" + (sums == null ? null : Arrays.asList(sums)) +
                ", changed=" + changed +
                ", currentState=" + currentState +
                ", lastSampledState=" + lastSampledState +
                ", id=" + id +
                ", type=" + type +
                ", additionalData=" + (additionalData == null ? null : Arrays.asList(additionalData)) +
                '}';
    }

}
