/*
 * Parses the answer into one list of sample times shared by all probes and a list of per-probe
 * records, reading strictly in stream order. Every list on the wire is an int count followed by
 * that many ints, read by readInts. Each probe record keeps its name, its start index into the
 * time list and one IntList per telemetry line.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.collections.stats.IntList;
import com.zendeno.core.util.collections.maps.HashIntMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The GET_PROBE_TELEMETRIES_DATA answer: the sample times shared by all probes, then per probe its
 * name, the index of its first sample among those times and one list of values per telemetry line.
 */
public class ProbeTelemetryData extends ProfilingData {
    private final HashIntMap<TrackingInfo> trackings;
    private final IntList telemetryTimes = new IntList();
    private final List<SingleProbeData> probeData = new ArrayList<SingleProbeData>();

    public ProbeTelemetryData(HashIntMap<TrackingInfo> trackings) {
        this.trackings = trackings;
    }

    public IntList getTelemetryTimes() {
        return telemetryTimes;
    }

    public Iterable<SingleProbeData> getProbeData() {
        return probeData;
    }

    /**
     * Appends to the existing lists instead of replacing them, so calling it twice on one instance
     * joins two answers.
     */
    @Override
    public void readFrom(DataReader in, int version) throws IOException {
        readInts(in, telemetryTimes);
        int probeCount = in.readInt();
        for (int i = 0; i < probeCount; i++) {
            String name = in.readUTF();
            // Offsets a probe's values into telemetryTimes: with startIndex 3, value k of a line
            // belongs to telemetryTimes.get(3 + k).
            int startIndex = in.readInt();
            // The line count sizes the array; 0 gives an empty array, and a negative count throws
            // NegativeArraySizeException.
            IntList[] data = new IntList[in.readInt()];
            for (int j = 0; j < data.length; j++) {
                data[j] = new IntList();
                readInts(in, data[j]);
            }
            probeData.add(new SingleProbeData(name, startIndex, data));
        }
    }

    /**
     * Reads a count, then that many ints onto the end of list; a count of 0 or less reads nothing.
     * Example: the stream 2, 10, 20 appends 10 and 20.
     */
    private static void readInts(DataReader in, IntList list) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            list.add(in.readInt());
        }
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    /**
     * One probe's part of the answer; getData returns the internal array, so callers share its
     * IntLists.
     */
    public static class SingleProbeData {
        private final String name;
        private final int startIndex;
        private final IntList[] data;

        SingleProbeData(String name, int startIndex, IntList[] data) {
            this.name = name;
            this.startIndex = startIndex;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public IntList[] getData() {
            return data;
        }
    }
}
