/*
 * Sends a name as a UTF string followed by an int id, and does not support reading.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

/**
 * A request with a string and an int.
 */
public class StringIntRequest implements SnapshotSerializable
{
    private int id;
    private String name;

    public StringIntRequest(String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        // The name precedes the id on the wire, matching the order of the constructor parameters.
        d.writeUTF(name);
        d.writeInt(id);
    }
}
