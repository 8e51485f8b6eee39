/*
 * Reads the call tree of the tracked probe events straight into the event filter it is given, so
 * the answer itself holds no data.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.heap.CallTreeHolder;

import java.io.IOException;

/**
 * The GET_PROBE_EVENT_DATA answer: the call tree of the tracked probe events, read into the
 * connection's event filter.
 */
public class TrackedProbeData extends ProfilingData {
    private final AgentConnection connection;
    private final CallTreeHolder eventFilter;

    public TrackedProbeData(AgentConnection connection, CallTreeHolder eventFilter) {
        this.connection = connection;
        this.eventFilter = eventFilter;
    }

    @Override
    public void readFrom(DataReader in, int version) throws IOException {
        // The tree is read with the connection's agent version, not the version passed in; the
        // third argument is null.
        eventFilter.readTree(in, connection.getAgentVersion(), null);
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }
}
