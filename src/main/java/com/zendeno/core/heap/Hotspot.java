/*
 * Holds one hotspot read from a snapshot stream: a method resolved through a probe-name lookup, a
 * call count, a total value and any secondary hotspots that follow it. readFull is the only way to
 * populate it, as the generic read and write throw. compareTo puts larger values first, and
 * SecondaryHotspot adds a type code read ahead of the shared fields.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.ProbeNameByIndex;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.protocol.session.SessionBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A hotspot with its method, call count, total value and optional secondary hotspots.
 */
public class Hotspot implements SnapshotSerializable, ProfilingValue, Comparable {

    private ProbeName method;
    private int count;
    private long totalValue;
    private List<SecondaryHotspot> secondaries;
    /**
     * Set from outside through setGroup; reading leaves it null.
     */
    private CallTreeSnapshot group;

    @Override
    public void read(final DataReader in, int version) throws IOException {
        // Reading needs a probe-name lookup, so it goes through readFull instead.
        throw new UnsupportedOperationException();
    }

    public void readFull(final DataReader in, final ProbeNameByIndex lookup) throws IOException {
        readFields(in, lookup);
        // Secondaries follow the main fields, each preceded by a true marker; a false marker ends
        // the list, which is created only when at least one arrives.
        while (in.readBoolean()) {
            if (secondaries == null) {
                secondaries = new ArrayList<Hotspot.SecondaryHotspot>();
            }
            SecondaryHotspot secondary = new SecondaryHotspot();
            secondary.readFields(in, lookup);
            secondaries.add(secondary);
        }
    }

    protected void readFields(final DataReader in, final ProbeNameByIndex lookup) throws IOException {
        // Layout: int method index, int count, long total value.
        int methodId = in.readInt();
        this.method = lookup.getProbeName(methodId);
        this.count = in.readInt();
        this.totalValue = in.readLong();
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public CallTreeSnapshot getGroup() {
        return group;
    }

    public void setGroup(CallTreeSnapshot group) {
        this.group = group;
    }

    public ProbeName getMethod() {
        return method;
    }
    public Integer getMethodId() {
        // method is null until readFull has run.
        return method.getId();
    }

    public List<SecondaryHotspot> getSecondaries() {
        // Returns an empty list when none were read, so callers need no null check.
        return secondaries == null ? Collections.<SecondaryHotspot>emptyList() : secondaries;
    }

    @Override
    public Descriptor getDescriptor(Connection connection) {
        // Requires a SessionBase connection; any other type fails the cast.
        return ((SessionBase) connection).describeNode(method.getId());
    }

    @Override
    public short getLineNumber() {
        return 0;
    }

    @Override
    public long getValue() {
        return getTotalValue();
    }

    @Override
    public int getCount() {
        return count;
    }

    public long getTotalValue() {
        return totalValue;
    }

    @Override
    public String toString() {
        return method + ": " + totalValue + ", " + count;
    }

    public int compareValue(ProfilingValue value) {
        long otherValue = value.getValue();
        // Descending order: a value of 10 against 5 gives -1, so the larger value sorts first.
        return getValue() < otherValue ? 1 : (getValue() > otherValue ? -1 : 0);
    }

    @Override
    public int compareTo(Object o) {
        return compareValue((ProfilingValue) o);
    }

    public static class SecondaryHotspot extends Hotspot {
        private int type;

        public int getType() {
            return type;
        }

        @Override
        protected void readFields(DataReader in, ProbeNameByIndex lookup) throws IOException {
            // A secondary's type int comes before the shared method, count and total fields.
            type = in.readInt();
            super.readFields(in, lookup);
        }

        @Override
        public String toString() {
            return "SecondaryHotspot{" +
                    "type=" + type +
                    "} " + super.toString();
        }

        @Override
        public int compareTo(Object o) {
            return super.compareValue((ProfilingValue) o);
        }
    }

}
