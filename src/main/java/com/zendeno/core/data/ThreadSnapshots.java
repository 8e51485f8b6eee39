/*
 * Reads thread details, each preceded by a byte 1, into a hash set, then reads a stack trace array
 * in the same layout SampleSeries uses. Equal ThreadDetails collapse to one entry in the set.
 * applyTime passes a time to every thread's shiftTimes, in the set's unspecified iteration order.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.heap.HeapRecord;
import com.zendeno.core.heap.ThreadDetails;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ThreadSnapshots extends ProfilingData {
    private Set<ThreadDetails> threads = new HashSet<>();
    private HeapRecord[] stackTraces;

    public Set<ThreadDetails> getThreads() {
        return threads;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);
        while (dataReader.readByte() == 1) {
            ThreadDetails threadDetails = new ThreadDetails();
            threadDetails.read(dataReader, version);
            threads.add(threadDetails);
        }
        stackTraces = SampleSeries.readStackTraces(dataReader, version);
    }

    public HeapRecord[] getStackTraces() {
        return stackTraces;
    }

    @Override
    public boolean isStreamable() {
        return true;
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    public void applyTime(long time) {
        // The loop variable is typed ThreadInfo, so each element is cast back to ThreadDetails to
        // reach shiftTimes.
        for (ThreadInfo thread : threads) {
            ((ThreadDetails) thread).shiftTimes(time);
        }
    }
}
