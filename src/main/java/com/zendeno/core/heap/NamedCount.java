/*
 * A name with an integer count, either read from a snapshot stream or built and incremented in
 * memory; instances sort by count.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class NamedCount implements SnapshotSerializable, Comparable {
    private String name;
    private int count;

    public NamedCount() {
    }

    public NamedCount(String name) {
        this.name = name;
    }

    public void increment(int by) {
        count += by;
    }

    /**
     * Returns the plain difference of counts, so 3 against 5 gives -2 and an ascending sort puts
     * smaller counts first.
     */
    public int compareCount(NamedCount that) {
        return count - that.getCount();
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        name = dataReader.readUTF();
        count = dataReader.readInt();
    }

    @Override
    public void write(ProfilingDataOutput dataOutput, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return name + "=" + count;
    }

    /**
     * Casts its argument, so comparing against anything other than a NamedCount throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareCount((NamedCount) o);
    }
}
