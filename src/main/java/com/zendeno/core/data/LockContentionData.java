/*
 * Decodes lock contention samples that arrive grouped by thread and then by time, and regroups
 * them by time. Each time key collects one EntryGroup per sample, holding the thread id and a
 * stack of TaggedRefs. The result is a list of TimedSeries in their natural sort order; the class
 * is marked chunked but neither compound nor streamable.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.TaggedRef;
import com.zendeno.core.heap.EntryGroup;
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

        // Keyed by sample time, not by thread id, even though the samples arrive grouped per
        // thread.
        Map<Long,List<EntryGroup>> threadMap = new HashMap<Long, List<EntryGroup>>();
        while (dataReader.readBoolean()) {
            Long threadId = dataReader.readLongValue();
            while (dataReader.readBoolean()) {
                long time = dataReader.readLong();
                // time is boxed to Long for the lookup, so samples from different threads at the
                // same time share one list.
                List<EntryGroup> items = threadMap.get(time);
                if (items == null) {
                    items = new ArrayList<EntryGroup>();
                    threadMap.put(time, items);
                }
                ArrayList<TaggedRef> stack = new ArrayList<TaggedRef>();
                while (dataReader.readBoolean()) {
                    TaggedRef trace = new TaggedRef();
                    trace.read(dataReader, version);
                    stack.add(trace);
                }
                // Reversed so the stack list runs opposite to the order its frames were read.
                Collections.reverse(stack);
                items.add(new EntryGroup(threadId, stack));
            }
        }
        for (Map.Entry<Long, List<EntryGroup>> entry : threadMap.entrySet()) {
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
