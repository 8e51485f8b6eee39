/*
 * Message holding TaggedRef traces, read after the message fields as an int count followed by that
 * many traces.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.TaggedRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TraceListData extends ProfilingDataMessage {
    private List<TaggedRef> traces;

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
        // With a zero or negative count, traces is not assigned, so getTraces returns null rather
        // than an empty list unless an earlier read set it.
        if (traceCount > 0) {
            traces = new ArrayList<TaggedRef>();
            for (int i = 0; i < traceCount; i++) {
                TaggedRef trace = new TaggedRef();
                trace.read(dataReader, version);
                traces.add(trace);
            }
        }
    }

    public List<TaggedRef> getTraces() {
        return traces;
    }
}
