/*
 * Holds one thread's identity, naming, timing, CPU time and per-state sample data, and exposes it
 * through both the ThreadInfo and ThreadData views. read fills a full record from a snapshot
 * stream, while readFrom and writeTo exchange only the id and name. Equality and hashing use the
 * thread id alone, and toString caches a name with the group appended.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.api.platform.structures.ThreadInfo;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadDetails implements SnapshotSerializable, ThreadInfo, ThreadData {

    private Long threadId;

    private String name;

    private String groupName;

    private String parentName;

    /**
     * The first toString call fills this when a group name is set.
     */
    private String cachedName;

    /**
     * Only read sets this, and only for snapshot version 36 or later; otherwise it is 0.
     */
    private long allocationTime;

    private long startTime;

    private long endTime;

    private long cpuTime;

    /**
     * states and sampleCounts are parallel arrays of the same length, and the sample count at
     * index i belongs to the state at index i.
     */
    private byte[] states;

    private int[] sampleCounts;

    private Long parentId;

    /**
     * read appends to this list, so reading twice into one object accumulates samples.
     */
    private List<TaggedRef> samples = new ArrayList<TaggedRef>();

    public ThreadDetails() {
    }

    @Override
    public Long getThreadId2() {
        return threadId;
    }

    @Override
    public int getStartTimeSeconds() {
        // Integer division truncates, so a startTime of 123456 gives 12.
        return (int) (startTime / TIME_UNIT_DIVISOR);
    }

    @Override
    public int getEndTimeSeconds() {
        return (int) (endTime / TIME_UNIT_DIVISOR);
    }

    @Override
    public int getStopTimeSeconds() {
        return getEndTimeSeconds();
    }

    public ThreadDetails(Long threadId, String name) {
        this(threadId, name, "", "", 0, 0, 0, new byte[0], new int[0], 0);
    }

    /**
     * Every object built here has thread id 0, so all of them are equal to one another and share
     * one hash.
     */
    public ThreadDetails(String parentName, String threadName) {
        // The two strings are stored as parent name and thread name; the group name stays
        // empty.
        this(0L, threadName, "", parentName, 0, 0, 0, new byte[0], new int[0], 0);
    }

    /**
     * allocationTime is not a parameter and stays 0.
     */
    private ThreadDetails(Long threadId, String name, String groupName, String parentName, long startTime, long endTime, long cpuTime, byte[] states, int[] sampleCounts,
            long overrideParentId) {
        this.threadId = threadId;
        this.name = name;
        this.groupName = groupName;
        this.parentName = parentName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.states = states;
        this.sampleCounts = sampleCounts;
        this.cpuTime = cpuTime;
        this.parentId = overrideParentId;
    }

    @Override
    public Long getThreadId() {
        return threadId;
    }

    @Override
    public String getThreadName() {
        return name;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public String getParentName() {
        return parentName;
    }

    @Override
    public long getThreadStartTime() {
        return startTime;
    }

    @Override
    public long getThreadEndTime() {
        return endTime;
    }

    @Override
    public long getThreadCPUTime() {
        return cpuTime;
    }
    
    @Override
    public byte[] getStates() {
        return states;
    }

    @Override
    public int[] getSampleCounts() {
        return sampleCounts;
    }

    @Override
    public String getThreadName2() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }

    public long getAllocationTime() {
        return allocationTime;
    }

    /**
     * Moves start and end earlier by the same amount and clamps each at 0, so a start of 500
     * shifted by 800 becomes 0. CPU time and sample counts are left alone.
     */
    public void shiftTimes(long timeDiffInMicros) {
        startTime -= timeDiffInMicros;
        if (startTime < 0) {
            startTime = 0;
        }
        endTime -= timeDiffInMicros;
        if (endTime < 0) {
            endTime = 0;
        }
    }

    public List<TaggedRef> getSamples() {
        return samples;
    }

    /**
     * Compares thread ids only and ignores names, times and samples.
     */
    @Override
    public boolean equals(Object other) {
        if (other != null && other instanceof ThreadDetails)
            return ((ThreadDetails) other).getThreadId().equals(threadId);
        else
            return false;
    }

    @Override
    public int hashCode() {
        return threadId.hashCode();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public void write(ProfilingDataOutput dataOutputStream, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(DataReader dataInputStream, int version) throws IOException {
        // Field order is id, name, group and parent, then allocation time from version 36 on, then
        // start, end and CPU time. Next come the state count with its state and sample pairs, the
        // parent id, and finally the sample count and that many TaggedRef records.
        threadId = dataInputStream.readId();
        name = dataInputStream.readUTF();
        groupName = dataInputStream.readUTF();
        parentName = dataInputStream.readUTF();
        if (version >= 36) {
            allocationTime = dataInputStream.readLong();
        }
        else {
            allocationTime = 0;
        }
        startTime = dataInputStream.readLong();
        endTime = dataInputStream.readLong();
        cpuTime = dataInputStream.readLong();
        int stateCount = dataInputStream.readInt();
        states = new byte[stateCount];
        sampleCounts = new int[stateCount];

        for (int i = 0; i < stateCount; i++) {
            states[i] = dataInputStream.readByte();
            // Each raw sample value is divided by TIME_UNIT_DIVISOR, so 25000 is stored as 2.
            sampleCounts[i] = (int) (dataInputStream.readLong() / TIME_UNIT_DIVISOR);
        }

        parentId = dataInputStream.readId();
        int sampleCount = dataInputStream.readInt();
        for (int i = 0; i < sampleCount; i++) {            
            TaggedRef taggedRef = new TaggedRef();
            taggedRef.read(dataInputStream, version);            
            samples.add(taggedRef);
        }
    }

    @Override
    public String toString() {
        // With a null group the bare name is returned and nothing is cached. Otherwise the first
        // call stores the name followed by the group in brackets, and later calls reuse that text.
        if (cachedName == null) {
            if (groupName == null) {
                return name;
            }
            cachedName = name + " [" + groupName + "]";
        }
        return cachedName;
    }

    /**
     * Overwrites only id and name, leaves every other field as it was, and returns this so the
     * call can be chained.
     */
    public ThreadDetails readFrom(DataInput dataInputStream) throws IOException {
        threadId = dataInputStream.readLong();
        name = dataInputStream.readUTF();
        return this;
    }

    /**
     * Writes the same long and UTF pair that readFrom reads.
     */
    public void writeTo(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeLong(threadId);
        dataOutputStream.writeUTF(name);
    }

}
