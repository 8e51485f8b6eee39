/*
 * Accumulates values per description of a TrackingInfo in current, which Trackers feed through
 * add. sample moves the running values into samples together with a group number and starts again
 * from zero. write stores the info and all samples and, when asked to reset, drops them; the
 * stream constructor reads that same layout back. add, sample and write are synchronized, so a
 * sample never sees a half-applied add.
 */
package com.zendeno.agent.probe.structures;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The values tracked for one TrackingInfo: one running value per description, sampled with the
 * telemetry group into a list of samples that is written and, on reset, cleared.
 */
public class TrackingData {

    protected TrackingInfo trackingInfo;
    /**
     * One running value per description, in the same order as trackingInfo.getDescriptions().
     */
    private long[] current;
    protected List<Integer> groups = new ArrayList<Integer>();
    protected List<long[]> samples = new ArrayList<long[]>();

    public TrackingData(TrackingInfo trackingInfo, MetaDataImpl metaData) {
        this.trackingInfo = trackingInfo;
        this.current = new long[trackingInfo.getDescriptions().length];
    }

    /**
     * Reads what write wrote.
     */
    protected TrackingData(DataInput in, int version) throws IOException {
        // Reads the info, then the sample count, then for each sample its group and one long per
        // description, which is the order write uses.
        trackingInfo = new TrackingInfo();
        trackingInfo.read(in, version);
        current = new long[trackingInfo.getDescriptions().length];
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            groups.add(in.readInt());
            long[] values = new long[current.length];
            for (int j = 0; j < values.length; j++) {
                values[j] = in.readLong();
            }
            samples.add(values);
        }
    }

    public TrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    public synchronized void add(int descriptionIndex, long value) {
        current[descriptionIndex] += value;
    }

    public synchronized void sample(int group) {
        groups.add(group);
        // The clone is stored and current is replaced with a zeroed array, so each sample holds
        // only what was added since the previous one.
        samples.add(current.clone());
        current = new long[current.length];
    }

    public synchronized void write(DataOutput out, boolean reset) throws IOException {
        trackingInfo.write(out);
        out.writeInt(samples.size());
        for (int i = 0; i < samples.size(); i++) {
            out.writeInt(groups.get(i));
            for (long value : samples.get(i)) {
                out.writeLong(value);
            }
        }
        // Without reset the same samples are written again on the next call.
        if (reset) {
            groups.clear();
            samples.clear();
        }
    }
}
