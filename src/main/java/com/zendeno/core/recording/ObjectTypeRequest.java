/*
 * Sends one monitor kind as its numeric id and does not support reading.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

/**
 * An object type request.
 */
public class ObjectTypeRequest implements SnapshotSerializable
{
    private MonitorKind type;

    public ObjectTypeRequest(MonitorKind type)
    {
        this.type = type;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        // The explicit id is sent, not the ordinal; for example, THREADS goes out as 2.
        d.writeInt(type.getId());
    }
}
