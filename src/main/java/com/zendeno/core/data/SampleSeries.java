/*
 * Decodes telemetry samples into parallel int arrays with one slot per sample, plus optional extra
 * series and a trailing array of HeapRecord stack traces. After the superclass fields, read
 * consumes the extra-series headers, the sample count and the extra-series count, then for each
 * sample a timestamp long, twelve ints and that sample's extra ints. The headers are stored on the
 * LogConfig given to the constructor, and getAdditionalInfo reads them back from there, so it
 * shows whatever headers were last stored on that object.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.session.LogConfig;
import com.zendeno.core.heap.HeapRecord;
import com.zendeno.core.heap.TelemetryType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SampleSeries extends ProfilingData {
    private int[] timestamps;
    private int[] threadCounts;
    private int[] cpuTimes;
    private int[] heapSizes;
    private int[] objectCounts;
    private int[] classCounts;
    private int[] arrayCounts;
    private int[] gcTimes;
    private int[] gcCounts;
    private int[] liveBytes;
    private int[] freeBytes;
    private int[] lockCounts;
    private int[] waitCounts;

    // extended telemetry
    private List<int[]> extraSeries;

    private HeapRecord[] stackTraces;
    /**
     * Shared holder of the extra-series headers; read writes to it and getAdditionalInfo reads
     * from it.
     */
    private final LogConfig source;

    public SampleSeries(LogConfig source) {
        this.source = source;
    }

    public int[] getTimestamps() {
        return timestamps;
    }

    public int[] getThreadCounts() {
        return threadCounts;
    }

    public int[] getCpuTimes() {
        return cpuTimes;
    }

    public int[] getHeapSizes() {
        return heapSizes;
    }

    public int[] getObjectCounts() {
        return objectCounts;
    }

    public int[] getClassCounts() {
        return classCounts;
    }

    public int[] getArrayCounts() {
        return arrayCounts;
    }

    public int[] getGcCounts() {
        return gcCounts;
    }

    public int[] getGcTimes() {
        return gcTimes;
    }

    public int[] getLiveBytes() {
        return liveBytes;
    }

    public int[] getFreeBytes() {
        return freeBytes;
    }

    public int[] getLockCounts() {
        return lockCounts;
    }

    public int[] getWaitCounts() {
        return waitCounts;
    }

    public HeapRecord[] getStackTraces() {
        return stackTraces;
    }

    public List<int[]> getExtraSeries() {
        return extraSeries;
    }

    public List<AdditionalTelemetryInfo> getAdditionalInfo() {
        return source.getAdditionalTelemetryInfos();
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);

        // The headers replace the LogConfig list only when the count is positive; a zero or
        // negative count keeps the headers already stored there.
        int extraSeriesHeaderCount = dataReader.readInt();
        if (extraSeriesHeaderCount > 0) {
            List<AdditionalTelemetryInfo> headers = new ArrayList<AdditionalTelemetryInfo>();
            for (int i = 0 ; i < extraSeriesHeaderCount; i++) {
                AdditionalTelemetryInfo header = new AdditionalTelemetryInfo();
                header.read(dataReader, version);
                headers.add(header);
            }
            source.setAdditionalTelemetryInfos(headers);
        }
        int length = dataReader.readInt();
        // A zero length is allowed: every array is empty, no samples are read, and decoding goes
        // straight to the stack traces.
        if (length < 0) {
            throw new IOException("Invalid sample series length: " + length);
        }
        // Read separately from the header count and not compared with it. When this count is zero
        // or negative, extraSeries is not assigned and the per-sample inner loop reads nothing.
        int extraSeriesCount = dataReader.readInt();

        if (extraSeriesCount > 0) {
            extraSeries = new ArrayList<int[]>();
            for (int i = 0; i < extraSeriesCount; i++) {
                extraSeries.add(new int[length]);
            }
        }

        timestamps = new int[length];
        threadCounts = new int[length];
        cpuTimes = new int[length];
        heapSizes = new int[length];
        objectCounts = new int[length];
        classCounts = new int[length];
        arrayCounts = new int[length];
        gcTimes = new int[length];
        gcCounts = new int[length];
        liveBytes = new int[length];
        freeBytes = new int[length];
        lockCounts = new int[length];
        waitCounts = new int[length];

        for (int i = 0; i < length; i++) {
            // The raw long is divided by 10000 and truncated to int; for example, 1234567890
            // becomes 123456. The result fits an int only while the raw value stays below about
            // 2.1e13.
            timestamps[i] = (int) (dataReader.readLong() / (10 * 1000L));
            threadCounts[i] = dataReader.readInt();
            cpuTimes[i] = dataReader.readInt();
            heapSizes[i] = dataReader.readInt();
            objectCounts[i] = dataReader.readInt();
            classCounts[i] = dataReader.readInt();
            arrayCounts[i] = dataReader.readInt();
            gcTimes[i] = dataReader.readInt();
            gcCounts[i] = dataReader.readInt();
            liveBytes[i] = dataReader.readInt();
            freeBytes[i] = dataReader.readInt();
            lockCounts[i] = dataReader.readInt();
            waitCounts[i] = dataReader.readInt();
            // Extra values follow the twelve fixed ints within each sample, so the extra series
            // are interleaved sample by sample, not stored one series after another.
            for (int j = 0; j < extraSeriesCount; j++) {
                extraSeries.get(j)[i] = dataReader.readInt();
            }
        }

        stackTraces = readStackTraces(dataReader, version);
    }

    /**
     * Also used by ThreadSnapshots. It reads an int count and then that many HeapRecords; a
     * negative count throws, and zero gives an empty array.
     */
    public static HeapRecord[] readStackTraces(DataReader dataReader, int version) throws IOException {
        int stackTracesLength = dataReader.readInt();
        if (stackTracesLength < 0) {
            throw new IOException("Invalid stack trace count: " + stackTracesLength);
        }
        HeapRecord[] stackTraces = new HeapRecord[stackTracesLength];
        for (int i = 0; i < stackTraces.length; i++) {
            stackTraces[i] = new HeapRecord();
            stackTraces[i].read(dataReader, version);
        }
        return stackTraces;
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
     * Header for one extra telemetry series: a type id, a UTF description and a maximum as a long.
     * It can only be read; write always throws.
     */
    public static class AdditionalTelemetryInfo implements SnapshotSerializable {
        private TelemetryType type;
        private String description;
        private long maxValue;

        public TelemetryType getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        public long getMaxValue() {
            return maxValue;
        }

        @Override
        public void read(DataReader dataReader, int version) throws IOException {
            this.type = TelemetryType.fromId(dataReader.readInt());
            description = dataReader.readUTF();
            maxValue = dataReader.readLong();
        }

        @Override
        public void write(ProfilingDataOutput out, int version) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "AdditionalTelemetryInfo: " + type + ": " + description + ": maxvalue: " + maxValue;
        }
    }
}
