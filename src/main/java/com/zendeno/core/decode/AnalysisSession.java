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

    int getDumpIdSize();

    /**
     * Returns the response to a request of the given type.
     *
     * @param type the request type.
     * @param data the request content.
     * @throws IOException if an error occurs.
     */
    ProfilingData execute(CommandType type, SnapshotSerializable data) throws IOException;

    /**
     * Whether {@link #execute(CommandType, SnapshotSerializable)} can handle the request type and data.
     */
    boolean supports(CommandType type, SnapshotSerializable data);

    /**
     * Implementations may ignore messages; GzipSnapshot does.
     */
    void fillSelected(ProfilingData data) throws IOException;
    
    HeapDumpSetData getHeapDumpData();

    File getHeapFileLocation();

    void dispose() throws IOException;

}
