/*
 * Presents a ControlObject through the ThreadData interface. Times are divided down to whole
 * units, and a stop-time fallback is used when no end time is set. getSampleCounts and getStates
 * each copy their list out and then clear it, so each can be called only once. adjustFirstBucket
 * may rewrite the first count and state before that copy.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.util.collections.stats.StateLog;
import com.zendeno.agent.util.collections.stats.IntList;

public class SampledCost extends ControlObject implements ThreadData {
    private Long cost;
    private int offset;
    private int fallback;

    public SampledCost(int offset) {
        this.offset = offset;
    }

    @Override
    public Long getThreadId2() {
        // Boxes getId once and returns that same Long on later calls.
        if (cost == null) {
            cost = Long.valueOf(getId());
        }
        return cost;
    }

    @Override
    public String getThreadName2() {
        return getDescriptor() != null ? getDescriptor().toString() : "<null>";
    }

    @Override
    public int getStartTimeSeconds() {
        // Integer division truncates: 25000 becomes 2.
        return (int) (getStartTime() / 10000);
    }

    @Override
    public int getEndTimeSeconds() {
        return (int) (getEndTime() / 10000);
    }

    @Override
    public int getStopTimeSeconds() {
        // An end of 0 means none is set, so the value from setFallback is returned.
        int i = getEndTimeSeconds();
        return i != 0 ? i : fallback;
    }

    public void setFallback(int fallback) {
        this.fallback = fallback;
    }

    @Override
    public int[] getSampleCounts() {
        // Adds the offset to every copied count, then clears the list; a second call finds no
        // list.
        int[] counts = getStateTime().toArray();
        int size = counts.length;
        for (int i = 0; i < size; i++) {
            counts[i] += offset;
        }
        setStateTime((IntList) null); // drop the list once copied
        return counts;
    }

    @Override
    public byte[] getStates() {
        byte[] states = getState().toArray();
        setState((StateLog) null); // drop the list once copied
        return states;
    }

    public void adjustFirstBucket(int snapshotRecordingStartTime) {
        IntList counts = getStateTime();
        if (counts.size() > 0) {
            int firstCount = counts.get(0);
            // Clamps the start to the recording start and subtracts the offset. Example: start 5,
            // recording start 12, offset 2 gives 10. A first count of 15 then becomes 10 and its
            // state becomes 3.
            int start = Math.max(getStartTimeSeconds(), snapshotRecordingStartTime) - offset;
            if (start < firstCount) {
                getState().set(0, (byte) 3);
                counts.set(0, Math.max(getStartTimeSeconds(), snapshotRecordingStartTime) - offset);
            }
        }
    }
}
