/*
 * Adds a name and a collection of thread ids to a method-filter request, appending the name as UTF
 * and the ids as a counted int list; reading is unsupported.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class ThreadStateRequest
        extends MethodFilterRequest {
    private String name;
    private Collection<Integer> threadIds;

    public ThreadStateRequest(RecordingSettings granularity, Set<Long> list, SequenceSource sequenceSource, String name, Collection<Integer> threadIds) {
        // Always enabled, and passes null for the call tree node and item list.
        super(true, granularity, list, null, null, sequenceSource);
        this.name = name;
        this.threadIds = threadIds;
    }

    /**
     * Thread ids may be replaced after construction; write uses whatever collection is set at that
     * time.
     */
    public void setThreadIds(Collection<Integer> threadIds) {
        this.threadIds = threadIds;
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        super.write(output, version);
        output.writeUTF(this.name);
        if (this.threadIds == null) {
            // Null thread ids are sent as a count of 0.
            output.writeInt(0);
        } else {
            output.writeInt(this.threadIds.size());
            for (Integer threadId : this.threadIds) {
                output.writeInt(threadId);
            }
        }
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
