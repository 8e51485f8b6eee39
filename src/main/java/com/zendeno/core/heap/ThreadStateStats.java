/*
 * Reads a thread state histogram from a snapshot stream and derives per-state statistics from it.
 * The stream gives a sample count, a fixed run of 23 time slots with per-state thread counts, and
 * five raw summaries of total, min and max. Sample total, average, median, standard deviation and
 * growth rate are computed on first request. They are cached in a CachedSummary that replaces the
 * raw summary for that state, and several of them derive from each other.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.recording.SequenceSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;

public class ThreadStateStats implements SnapshotSerializable {
    /**
     * Exactly this many slots are read whenever the sample count is positive, whether or not they
     * hold data.
     */
    public final static int THREAD_STATE_COUNT = 23;
    /**
     * A slot whose time equals this value carries counts that are read and discarded.
     */
    public final static int PLACEHOLDER_ID = 1;

    /**
     * Shared target for discarded slots, so their counts are consumed from the stream without
     * being kept.
     */
    private static Entry emptyEntry = new Entry(0);

    private long timestamp;
    private int sampleCount = 0;
    private Entry[] samples = new Entry[0];
    private String name;
    private EnumMap<SequenceSource, Summary> statsByState = new EnumMap<SequenceSource, Summary>(SequenceSource.class);

    @Override
    public void read(DataReader reader, int version) throws IOException {
        this.timestamp = reader.readId();
        this.sampleCount = reader.readInt();

        // With a sample count of zero nothing more is read, so samples and statsByState stay
        // empty; the statistics methods then report zero.
        if (sampleCount > 0) {
            final ArrayList<Entry> entries = new ArrayList<Entry>(THREAD_STATE_COUNT);

            for (int i=0; i<THREAD_STATE_COUNT; i++) {
                final int sampleTime = reader.readInt();

                if (sampleTime != PLACEHOLDER_ID) {
                    final Entry entry = new Entry(sampleTime);
                    entry.read(reader, version);
                    entries.add(entry);
                }
                else {
                    emptyEntry.read(reader, version);
                }
            }

            // Samples are sorted by their raw int time, ascending, so the median walk can stop at
            // the first slot that reaches half the total.
            samples = entries.toArray(new Entry[entries.size()]);
            Arrays.sort(samples);

            // The five summaries follow the slots in this fixed order.
            statsByState.put(SequenceSource.RUNNING, new Summary().readFrom(reader));
            statsByState.put(SequenceSource.SLEEPING, new Summary().readFrom(reader));
            statsByState.put(SequenceSource.BLOCKING, new Summary().readFrom(reader));
            statsByState.put(SequenceSource.NET_IO, new Summary().readFrom(reader));
            statsByState.put(SequenceSource.ALL, new Summary().readFrom(reader));
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public Entry[] getSamples() {
        return samples;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Replaces the plain Summary with a CachedSummary on first use so derived values are computed
     * once. A state with no summary gets a CachedSummary whose raw fields are zero.
     */
    private CachedSummary ensureSummary(SequenceSource state) {
        Summary summary = statsByState.get(state);

        if (!(summary instanceof CachedSummary)) {
            summary = new CachedSummary(summary);
            statsByState.put(state, summary);
        }

        return (CachedSummary) summary;
    }

    /**
     * Reads the summary value directly; unlike the cached queries it never inserts a summary.
     */
    public long getTotal(SequenceSource state) {
        final Summary summary = statsByState.get(state);
        return summary == null ? 0 : summary.getValue();
    }

    /**
     * Sums this state's counts across all kept samples, so with no samples the result is 0.
     */
    public long getSampleTotal(SequenceSource state) {
        final CachedSummary summary = ensureSummary(state);

        if (summary.cachedTotal != -1) {
            return summary.cachedTotal;
        }
        else {
            long total = 0;
            for (Entry sample : samples) {
                total += sample.getCount(state);
            }

            return summary.cachedTotal = total;
        }
    }

    public long getAverage(SequenceSource state) {
        final CachedSummary summary = ensureSummary(state);

        if (summary.cachedAverage != -1) {
            return summary.cachedAverage;
        }
        else {
            final long total = getTotal(state);
            final long sampleTotal = getSampleTotal(state);
            // A zero sample total divides by 1 instead; for example, a total of 100 over a sample
            // total of 4 gives 25.
            return summary.cachedAverage = (total / (sampleTotal == 0 ? 1 : sampleTotal));
        }
    }

    public long getMedian(SequenceSource state) {
        final CachedSummary summary = ensureSummary(state);

        if (summary.cachedMedian != -1) {
            return summary.cachedMedian;
        }
        else {
            // Half the sample total, rounded down, is the target cumulative count.
            final long total = getSampleTotal(state) / 2;
            long sum = 0;

            summary.cachedMedian = 0;

            for (Entry sample : samples) {
                final long time = sample.getTime();
                // A non-zero slot time is shifted by half of sampleCount, rounded down, while a
                // zero time stays zero; getStdDev uses the same shift.
                final long timeTaken = (time != 0 ? time + sampleCount / 2 : time);

                sum += sample.getCount(state);
                // For example, slots at 10, 20 and 30 with counts 1, 2 and 1 give a target of 2.
                // The running sum first reaches it, at 3, on the second slot, so with sampleCount
                // 4 the median is 20 + 2 = 22. With no samples the median stays 0 before clamping.
                if (sum >= total) {
                    summary.cachedMedian = timeTaken;
                    break;
                }
            }

            // keep the median within the min-max range
            if (summary.cachedMedian < getMin(state)) {
                summary.cachedMedian = getMin(state);
            }
            else if (summary.cachedMedian > getMax(state)) {
                summary.cachedMedian = getMax(state);
            }

            return summary.cachedMedian;
        }
    }

    public long getMin(SequenceSource state) {
        final Summary summary = statsByState.get(state);
        return summary == null ? 0 : summary.getMin();
    }

    public long getMax(SequenceSource state) {
        final Summary summary = statsByState.get(state);
        return summary == null ? 0 : summary.getMax();
    }

    public long getStdDev(SequenceSource state) {
        final CachedSummary cache = ensureSummary(state);

        if (cache.cachedStdDev != -1) {
            return cache.cachedStdDev;
        }
        else {
            final long average = getAverage(state);
            final long sampleTotal = getSampleTotal(state);

            long squaredSum = 0;

            for (Entry sample : samples) {
                final long time = sample.getTime();
                final long timeTaken = (time != 0 ? time + sampleCount / 2 : time);

                final long diff = timeTaken - average;

                // Each slot adds its count times the squared distance from the average. For
                // example, counts 1 and 1 at shifted times 20 and 30 with average 25 give 50,
                // which integer division by 2 turns into 25, and the square root gives 5.
                squaredSum += sample.getCount(state) * diff * diff;
            }

            return cache.cachedStdDev = (long) Math.sqrt(squaredSum / (sampleTotal == 0 ? 1 : sampleTotal));
        }
    }

    public double getGrowthRate(SequenceSource state) {
        final CachedSummary cache = ensureSummary(state);

        if (cache.cachedGrowthRate != -1) {
            return cache.cachedGrowthRate;
        }
        else {
            final long median = getMedian(state);
            // Relative distance from median to max, with a zero median treated as 1; for example,
            // max 44 and median 22 give 1.0.
            return cache.cachedGrowthRate = 1.0 * (getMax(state) - median) / (median == 0 ? 1 : median);
        }
    }

    @Override
    public void write(ProfilingDataOutput dataOutput, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Valid when every sample time lies between 0 and the ALL maximum, and the sample count is
     * either below 1000 or at most twice that maximum.
     */
    public boolean isValid() {
        for (Entry sample : samples) {
            if (sample.getTime() < 0 || sample.getTime() > getMax(SequenceSource.ALL)) {
                return false;
            }
        }

        return sampleCount < 1000 || sampleCount <= getMax(SequenceSource.ALL) * 2;
    }

    private static long toUnsigned(int i) {
        // A negative value maps to 0xFFFFFFFEL plus the value, so -2 becomes 0xFFFFFFFC;
        // non-negative values pass through.
        return i < 0 ? 0xFFFFFFFEL + i : i;
    }

    /**
     * Raw per-state figures as read: a long value, plus min and max as ints that the getters pass
     * through toUnsigned. All three start at -1 before reading.
     */
    private static class Summary {
        long value = -1;
        protected int min = -1;
        protected int max = -1;

        public Summary readFrom(DataReader reader) throws IOException {
            this.value = reader.readLong();
            this.min = reader.readInt();
            this.max = reader.readInt();

            return this;
        }

        public long getMin() {
            return toUnsigned(min);
        }

        public long getMax() {
            return toUnsigned(max);
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * Holds the derived statistics for one state. -1 means not yet computed, and the constructor
     * copies the raw summary fields, or sets them to zero when there is no summary.
     */
    private static class CachedSummary extends Summary {
        private long cachedTotal = -1;
        private long cachedAverage = -1;
        private long cachedMedian = -1;
        private long cachedStdDev = -1;
        private double cachedGrowthRate = -1;

        public CachedSummary(Summary summary) {
            this.value = summary == null ? 0 : summary.value;
            this.min = summary == null ? 0 : summary.min;
            this.max = summary == null ? 0 : summary.max;
        }
    }

    /**
     * One histogram slot: a time plus thread counts for running, waiting, blocked, network I/O and
     * total.
     */
    public static class Entry implements SnapshotSerializable, Comparable {
        private int time;
        private int runnableCount;
        private int waitingCount;
        private int blockedCount;
        private int netioCount;
        private int totalCount;

        public Entry(int time) {
            this.time = time;
        }

        @Override
        public void read(DataReader reader, int version) throws IOException {
            // The time is not read here; the caller reads it first and passes it to the
            // constructor.
            this.runnableCount = reader.readInt();
            this.waitingCount = reader.readInt();
            this.blockedCount = reader.readInt();
            this.netioCount = reader.readInt();
            this.totalCount = reader.readInt();
        }

        @Override
        public void write(ProfilingDataOutput dataOutput, int version) throws IOException {
            throw new UnsupportedOperationException();
        }

        public long getTime() {
            return toUnsigned(time);
        }

        public int getRunnableCount() {
            return runnableCount;
        }

        public int getWaitingCount() {
            return waitingCount;
        }

        public int getBlockedCount() {
            return blockedCount;
        }

        public int getNetioCount() {
            return netioCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        /**
         * Maps each of five states to its count; any other SequenceSource value throws
         * IllegalArgumentException.
         */
        public int getCount(SequenceSource state) {
            switch (state) {
                case ALL:
                    return totalCount;
                case RUNNING:
                    return runnableCount;
                case SLEEPING:
                    return waitingCount;
                case BLOCKING:
                    return blockedCount;
                case NET_IO:
                    return netioCount;
                default:
                    throw new IllegalArgumentException(state.toString());
            }
        }

        /**
         * Subtracts the raw int times, which gives the order Arrays.sort applies in read.
         */
        public int compareByTime(Entry that) {
            return this.time - that.time;
        }

        @Override
        public String toString() {
            return "Entry{" +
                "time=" + time +
                ", runnableCount=" + runnableCount +
                ", waitingCount=" + waitingCount +
                ", blockedCount=" + blockedCount +
                ", netioCount=" + netioCount +
                ", totalCount=" + totalCount +
                '}';
        }

        @Override
        public int compareTo(Object o) {
            return compareByTime((Entry) o);
        }
    }
}
