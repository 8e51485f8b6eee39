package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

/**
 * A tag answer (monitor or control object tag): the agent's time stamp of the tag.
 */
public class TimestampedData extends ProfilingData {

    @Override
    public void readFrom(DataReader in, int version) throws IOException {
        // The whole answer is one long. It is kept as the response's own time stamp.
        setTimeStamp(in.readLong());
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
