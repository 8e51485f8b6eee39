/*
 * Holds one monitor contention event: state, start time, duration, monitor and class ids, and the
 * waiting and owning threads with their stacks. Two wire formats fill it. readFromStream takes a
 * DataReader with flag-terminated stacks, while readFrom and writeTo use plain DataInput and
 * DataOutput with length-prefixed stacks and a version-dependent layout. Both readers reuse a
 * caller-supplied scratch stack and intern each result through a shared cache map. A duration of
 * Integer.MAX_VALUE marks an event with no known end.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.util.collections.lists.ImmutableLongList;
import com.zendeno.core.util.collections.lists.LongList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;
import java.util.Map;

public class MonitorEntry {
    /**
     * Orders by start time using the sign of the long difference, so the result does not depend on
     * casting a large difference down to int.
     */
    public static final Comparator<MonitorEntry> BY_TIME = new Comparator<MonitorEntry>() {
        public int compareByTime(MonitorEntry left, MonitorEntry right) {
            long difference = left.getTime() - right.getTime();
            return difference > 0 ? 1 : (difference < 0 ? -1 : 0);
        }

        @Override
        public int compare(MonitorEntry left, MonitorEntry right) {
            return compareByTime(left, right);
        }
    };

    private MonitorState state;
    private long time;
    private int monitorId;
    private long classId;

    private int duration;
    /**
     * Set only by readFrom for version 37 or later, or on the first half produced by splitBefore.
     */
    private boolean complete;

    private long waitingThreadId;
    private long owningThreadId;

    private LongList waitingStack;
    private LongList owningStack;

    /**
     * Field order must match the stream: state byte, time, monitor id, class id, duration, waiting
     * and owning thread ids, then the two stacks. The scratch stack is cleared and refilled for
     * each stack, so after the call it holds the owning stack.
     */
    public void readFromStream(DataReader dataReader, LongList stack, Map<LongList, LongList> stackCache) throws IOException {
        this.state = MonitorState.fromCode(dataReader.readByte());
        this.time = dataReader.readLong();
        this.monitorId = dataReader.readInt();
        this.classId = dataReader.readId();
        this.duration = dataReader.readInt();
        this.waitingThreadId = dataReader.readId();
        this.owningThreadId = dataReader.readId();

        readStack(dataReader, stack);
        this.waitingStack = intern(stackCache, stack);

        readStack(dataReader, stack);
        this.owningStack = intern(stackCache, stack);
    }

    /**
     * Returns the cached list equal to the scratch stack. Otherwise it builds an ImmutableLongList
     * from it and stores that as both key and value, so later equal stacks resolve to the same
     * instance.
     */
    private LongList intern(Map<LongList, LongList> stackCache, LongList stack) {
        LongList result = stackCache.get(stack);
        if (result == null) {
            result = new ImmutableLongList(stack);
            stackCache.put(result, result);
        }
        return result;
    }

    private static void readStack(DataReader dataReader, LongList stack) throws IOException {
        stack.clear();
        // Each frame id is preceded by a true flag and a false flag ends the stack, so an
        // immediate false yields an empty stack.
        while (dataReader.readBoolean()) {
            stack.add(dataReader.readId());
        }
    }

    public void writeTo(ProfilingDataOutput dataOutput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public MonitorState getState() {
        return state;
    }

    public long getTime() {
        return time;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * An open event ends at Long.MAX_VALUE; otherwise, for example, time 100 and duration 50 end
     * at 150.
     */
    public long getEndTime() {
        return duration == Integer.MAX_VALUE ? Long.MAX_VALUE : time + duration;
    }

    public int getMonitorId() {
        return monitorId;
    }

    public Long getClassId() {
        return classId;
    }

    public Long getWaitingThreadId() {
        return waitingThreadId;
    }

    public Long getOwningThreadId() {
        return owningThreadId;
    }

    public long[] getWaitingStackTrace() {
        return waitingStack.toArray();
    }

    public long[] getOwningStackTrace() {
        return owningStack.toArray();
    }

    public LongList getWaitingStack() {
        return waitingStack;
    }

    public LongList getOwningStack() {
        return owningStack;
    }

    /**
     * A null input leaves the entry unchanged. Every id read here, including both thread ids and
     * each stack frame, passes through classMapping.
     */
    public void readFrom(DataInput dataInput, LongLongMap classMapping, LongList stack, Map<LongList, LongList> stackCache, int version) throws IOException {
        if (dataInput == null) return;

        this.state = MonitorState.fromCode(dataInput.readInt());
        this.time = dataInput.readLong();

        // only present before version 38
        if (version < 38) {
            dataInput.readBoolean();
        }

        this.monitorId = dataInput.readInt();
        this.classId = classMapping.get(dataInput.readLong());
        this.duration = dataInput.readInt();

        // Version 37 carries both the legacy flag above and this one; earlier versions leave
        // complete false.
        if (version >= 37) {
            this.complete = dataInput.readBoolean();
        }

        this.waitingThreadId = classMapping.get(dataInput.readLong());
        this.owningThreadId = classMapping.get(dataInput.readLong());

        this.waitingStack = readStackFrom(dataInput, classMapping, stack, stackCache);
        this.owningStack = readStackFrom(dataInput, classMapping, stack, stackCache);
    }

    /**
     * Reads an int length and then that many frame ids, so a zero length yields an empty interned
     * stack.
     */
    private LongList readStackFrom(DataInput dataInput, LongLongMap classMapping, LongList stack, Map<LongList, LongList> stackCache) throws IOException {
        stack.clear();

        int length = dataInput.readInt();
        for (int i = 0; i < length; i++) {
            stack.add(classMapping.get(dataInput.readLong()));
        }

        return intern(stackCache, stack);
    }

    /**
     * Writes the layout that readFrom expects for version 38 and later, with the ids as already
     * mapped.
     */
    public void writeTo(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(state.getCode());
        dataOutput.writeLong(time);
        dataOutput.writeInt(monitorId);
        dataOutput.writeLong(classId);
        dataOutput.writeInt(duration);
        dataOutput.writeBoolean(complete);
        dataOutput.writeLong(waitingThreadId);
        dataOutput.writeLong(owningThreadId);

        writeStack(waitingStack, dataOutput);
        writeStack(owningStack, dataOutput);
    }

    private void writeStack(LongList stack, DataOutput dataOutput) throws IOException {
        int length = stack.size();
        dataOutput.writeInt(length);
        for (int i = 0; i < length; i++) {
            dataOutput.writeLong(stack.get(i));
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * For an open event, returns the time from start to the given end: start 100 and end 250 give
     * 150, and a non-positive end gives 0. A closed event returns its stored duration.
     */
    public int computeDuration(long endTime) {
        if (duration == Integer.MAX_VALUE) {
            return endTime > 0 ? (int) (endTime - time) : 0;
        }
        else {
            return duration;
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isBlocked() {
        return state == MonitorState.BLOCKED;
    }

    /**
     * Splits this entry at the end of waitEntry. The returned entry keeps the original start and
     * owner and lasts until that end. This entry then starts there, takes waitEntry's waiting
     * thread and stack as owner, and keeps the remaining duration. For example, start 100 and
     * duration 50 with a wait ending at 120 give a first part of 20 and a remainder from 120
     * lasting 30.
     */
    public MonitorEntry splitBefore(MonitorEntry waitEntry) {
        MonitorEntry pre = new MonitorEntry();
        pre.state = state;
        pre.monitorId = monitorId;
        pre.classId = classId;
        pre.waitingThreadId = waitingThreadId;
        pre.waitingStack = waitingStack;
        pre.owningThreadId = owningThreadId;
        pre.owningStack = owningStack;
        pre.duration = (int) (waitEntry.getEndTime() - time);
        pre.time = time;

        owningThreadId = waitEntry.waitingThreadId;
        owningStack = waitEntry.waitingStack;
        duration = duration == Integer.MAX_VALUE ? Integer.MAX_VALUE : (duration - pre.duration);
        time = waitEntry.getEndTime();

        // An open remainder stays open, and only in that case is the first part marked complete.
        if (duration == Integer.MAX_VALUE) {
            pre.complete = true;
        }

        return pre;
    }

    @Override
    public String toString() {
        return "MonitorEntry{" +
            "type=" + state +
            ", time=" + time +
            ", monitorId=" + monitorId +
            ", classId=" + classId +
            ", duration=" + duration +
            ", waitingThreadId=" + waitingThreadId +
            ", owningThreadId=" + owningThreadId +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MonitorEntry that = (MonitorEntry) o;

        // Equality uses state, time, monitor id and the two thread ids only, matching hashCode;
        // class id, duration, completeness and stacks are ignored.
        if (monitorId != that.monitorId) return false;
        if (owningThreadId != that.owningThreadId) return false;
        if (time != that.time) return false;
        if (waitingThreadId != that.waitingThreadId) return false;
        if (state != that.state) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + monitorId;
        result = 31 * result + (int) (waitingThreadId ^ (waitingThreadId >>> 32));
        result = 31 * result + (int) (owningThreadId ^ (owningThreadId >>> 32));
        return result;
    }
}
