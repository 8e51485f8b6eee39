/*
 * One timestamped sample of how many threads were runnable and how many were blocked, read from a
 * snapshot stream; writing is not supported.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class ThreadCountSnapshot implements SnapshotSerializable {
    private Long timestamp;
    private int runnableCount;
    private int blockedCount;
    
    /**
     * Returns null until read has run, because the field is a boxed Long.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public int getRunnableCount() {
        return runnableCount;
    }

    public int getBlockedCount() {
        return blockedCount;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        // The stream order is the timestamp read as an id, then the runnable count, then the
        // blocked count.
        this.timestamp = dataReader.readId();
        this.runnableCount = dataReader.readInt();
        this.blockedCount = dataReader.readInt();
    }

    @Override
    public void write(ProfilingDataOutput dataOutput, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
