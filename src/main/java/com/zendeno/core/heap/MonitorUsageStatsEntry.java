/*
 * Per-monitor usage totals read from a snapshot stream: a name plus wait and block counts and
 * their accumulated times. Writing is not supported.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class MonitorUsageStatsEntry implements SnapshotSerializable {
    private String name;
    private int waitCount;
    private long waitTime;
    private int blockCount;
    private long blockTime;

    public String getName() {
        return name;
    }

    public int getWaitCount() {
        return waitCount;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public long getBlockTime() {
        return blockTime;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        // Reading order is fixed: name, wait count and time, block count and time, then an int and
        // two longs that are consumed only so the stream is positioned at whatever follows.
        this.name = dataReader.readUTF();
        this.waitCount = dataReader.readInt();
        this.waitTime = dataReader.readLong();
        this.blockCount = dataReader.readInt();
        this.blockTime = dataReader.readLong();

        // skip the remaining unused values
        dataReader.readInt();
        dataReader.readLong();
        dataReader.readLong();
    }

    @Override
    public void write(ProfilingDataOutput dataOutput, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "MonitorUsageStatsEntry (" + name + ")";
    }

    /**
     * True when the monitor was never waited on or blocked on, regardless of the recorded times.
     */
    public boolean isIdle() {
        return waitCount == 0 && blockCount == 0;
    }
}
