package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One recorded stack trace: the thread it was taken of, when, and its frames from the top, each a
 * method id and a line number. It comes with telemetry and thread answers and is kept in the
 * records of a snapshot.
 */
public class HeapRecord {
    private long threadId;
    private long time;
    /**
     * Empty arrays mean the getters never return null, even before a read.
     */
    private long[] methodIds = new long[0];
    private int[] lineNumbers = new int[0];

    public long getThreadId() {
        return threadId;
    }

    public long getTime() {
        return time;
    }

    public long[] getMethodIds() {
        return methodIds;
    }

    public int[] getLineNumbers() {
        return lineNumbers;
    }

    public void read(DataReader in, int version) throws IOException {
        readFrom(in, version);
    }

    public void readFrom(DataInput in, int version) throws IOException {
        threadId = in.readLong();
        time = in.readLong();
        int count = in.readInt();
        // A negative count is rejected before allocating, instead of failing with
        // NegativeArraySizeException.
        if (count < 0) {
            throw new IOException("Invalid frame count: " + count);
        }
        methodIds = new long[count];
        lineNumbers = new int[count];
        // Frames are interleaved as a long method id followed by an int line number, 12 bytes
        // each. With 3 frames the record is 8 + 8 + 4 + 36 = 56 bytes.
        for (int i = 0; i < count; i++) {
            methodIds[i] = in.readLong();
            lineNumbers[i] = in.readInt();
        }
    }

    /**
     * Writes the same layout readFrom reads, with no version. Both arrays must have the same
     * length, as readFrom leaves them.
     */
    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(threadId);
        out.writeLong(time);
        out.writeInt(methodIds.length);
        for (int i = 0; i < methodIds.length; i++) {
            out.writeLong(methodIds[i]);
            out.writeInt(lineNumbers[i]);
        }
    }
}
