/*
 * Holds a list of ClassSummary items plus a flag, built either empty with a flag or from an error;
 * it is neither compound nor streamable.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.ClassSummary;

import java.util.ArrayList;

public class FlaggedListRecord extends ProfilingData
{
    private ArrayList<ClassSummary> items;
    private boolean flagged;

    public FlaggedListRecord(boolean flagged)
    {
        this.flagged = flagged;
        items = new ArrayList<ClassSummary>();
    }

    public FlaggedListRecord(Throwable e)
    {
        // The error constructor leaves items null and flagged false.
        super(e);
    }

    public ArrayList<ClassSummary> getItems()
    {
        return items;
    }

    public boolean isFlagged()
    {
        return flagged;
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
