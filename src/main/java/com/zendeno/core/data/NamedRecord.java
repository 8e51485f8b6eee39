/*
 * Carries a fixed name given at construction and reports itself as neither compound nor
 * streamable; it adds no stream reading of its own.
 */
package com.zendeno.core.data;

public class NamedRecord extends ProfilingData
{
    private final String dataRecordName;

    public NamedRecord(String dataRecordName)
    {
        super();
        this.dataRecordName = dataRecordName;
    }

    public String getName()
    {
        return dataRecordName;
    }

    @Override
    public boolean isCompound()
    {
        return false;
    }

    @Override
    public boolean isStreamable()
    {
        return false;
    }
}
