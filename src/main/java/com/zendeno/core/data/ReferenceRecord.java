/*
 * Wraps a single ClassDump key given at construction; the error constructor leaves the key null.
 * It is neither compound nor streamable.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.ClassDump;

public class ReferenceRecord extends ProfilingData
{
    private ClassDump key;

    public ReferenceRecord(ClassDump searchValue)
    {
        this.key = searchValue;
    }

    public ReferenceRecord(Throwable e)
    {
        super(e);
    }

    public ClassDump getKey()
    {
        return key;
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
