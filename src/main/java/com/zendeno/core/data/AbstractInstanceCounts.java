/*
 * Keeps a set of per-class instance summaries, read after the superclass fields as a sequence in
 * which each record is preceded by a byte 1. Each record replaces any equal summary already in the
 * set, and it is kept only if its instance count is positive, so a record with a zero count
 * removes that class.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.ClassSummary;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractInstanceCounts extends ProfilingData {
    private Set<ClassSummary> instanceCounts = new HashSet<ClassSummary>();

    public Set<ClassSummary> getInstanceCounts() {
        return instanceCounts;
    }

    protected static void readInstanceCounts(DataReader dataReader, Set<ClassSummary> instanceCounts, int version)
            throws IOException {
        while (dataReader.readByte() == 1) {
            ClassSummary classSummary = new ClassSummary();
            classSummary.read(dataReader, version);
            // The remove has to come first because HashSet.add keeps an existing equal element,
            // which would drop the newer counts.
            instanceCounts.remove(classSummary);
            if (classSummary.getInstanceCount() > 0) {
                instanceCounts.add(classSummary);
            }
        }
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);
        readInstanceCounts(dataReader, instanceCounts, version);
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return true;
    }
}
