package com.zendeno.core.decode;

import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;

import java.io.File;
import java.io.IOException;

public interface AnalysisSession {

    /**
     * Same value -1 that ObjectIdSet.addObject skips as a heap index.
     */
    static final int NONE = -1;

    int getObjectCount();

    /**
     * Returns the response to a request of the given type.
     *
     * @param type the request type.
     * @param data the request content.
     * @throws IOException if an error occurs.
     */
    ProfilingData handleRequest(CommandType type, SnapshotSerializable data) throws IOException;

    /**
     * Whether {@link #handleRequest(CommandType, SnapshotSerializable)} can handle the request type and data.
     */
    boolean canHandle(CommandType type, SnapshotSerializable data);

    /**
     * Implementations may ignore messages; GzipSnapshot does.
     */
    void onMessage(ProfilingData data) throws IOException;
    
    HeapDumpSetData getStats();

    File getSnapshotFile();

    void close() throws IOException;

}
