/*
 * Sends a single id through the output's writeId and does not support reading.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

/**
 * A simple request with an ID.
 */
public class IdRequest implements SnapshotSerializable
{
    /**
     * Stored as a long and passed unchanged to writeId.
     */
    private long id;

    public IdRequest(long id)
    {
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
        d.writeId(id);
    }
}
