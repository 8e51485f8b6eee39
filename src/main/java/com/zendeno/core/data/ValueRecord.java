/*
 * Holds a kind code with either a start and end pair or a flag. It is built directly, from an
 * error, or read from the stream as an int and two longs.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class ValueRecord extends ProfilingData
{
    private int kind;
    private long start;
    private long end;
    private boolean flagged;

    public ValueRecord(int kind, long start, long end)
    {
        this.kind = kind;
        this.start = start;
        this.end = end;
    }

    /**
     * This constructor leaves start and end at 0.
     */
    public ValueRecord(int kind, boolean flag)
    {
        this.kind = kind;
        this.flagged = flag;
    }

    public ValueRecord()
    {
    }

    public ValueRecord(Throwable t)
    {
        super(t);
    }

    public int getKind()
    {
        return kind;
    }

    public long getStart()
    {
        return start;
    }

    public long getEnd()
    {
        return end;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    @Override
    public void readFrom(DataReader dataReader, int version) throws IOException
    {
        super.readFrom(dataReader, version);
        // Only kind, start and end are read; flagged keeps whatever a constructor set.
        kind = dataReader.readInt();
        start = dataReader.readLong();
        end = dataReader.readLong();
    }

    @Override
    public boolean isStreamable()
    {
        return false;
    }

    @Override
    public boolean isCompound()
    {
        return false;
    }
}
