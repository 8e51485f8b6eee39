package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.CallFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TraceListData extends ProfilingDataMessage {
    private List<CallFrame> traces;

    @Override
    public boolean isStreamable() {
        return true;
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);
        int traceCount = dataReader.readInt();
        if (traceCount > 0) {
            traces = new ArrayList<CallFrame>();
            for (int i = 0; i < traceCount; i++) {
                CallFrame trace = new CallFrame();
                trace.read(dataReader, version);
                traces.add(trace);
            }
        }
    }

    public List<CallFrame> getTraces() {
        return traces;
    }
}
