package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.CallFrame;
import com.zendeno.core.heap.ThreadStackSample;
import com.zendeno.core.heap.TimedSeries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LockContentionData extends ProfilingData {
    private List<TimedSeries> lockContentions = new ArrayList<TimedSeries>();

    public List<TimedSeries> getLockContentions() {
        return lockContentions;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);

        Map<Long,List<ThreadStackSample>> threadMap = new HashMap<Long, List<ThreadStackSample>>();
        while (dataReader.readBoolean()) {
            Long threadId = dataReader.readLongValue();
            while (dataReader.readBoolean()) {
                long time = dataReader.readLong();
                List<ThreadStackSample> items = threadMap.get(time);
                if (items == null) {
                    items = new ArrayList<ThreadStackSample>();
                    threadMap.put(time, items);
                }
                ArrayList<CallFrame> stack = new ArrayList<CallFrame>();
                while (dataReader.readBoolean()) {
                    CallFrame trace = new CallFrame();
                    trace.read(dataReader, version);
                    stack.add(trace);
                }
                Collections.reverse(stack);
                items.add(new ThreadStackSample(threadId, stack));
            }
        }
        for (Map.Entry<Long, List<ThreadStackSample>> entry : threadMap.entrySet()) {
            lockContentions.add(new TimedSeries(entry.getKey(), entry.getValue()));
        }
        Collections.sort(lockContentions);
    }

    @Override
    public boolean isChunked() {
        return true;
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }
}
