/*
 * Reads an array of ObjectRecords and then an int flags array, each preceded by an int count; a
 * negative count raises IOException. Records come from a static, replaceable factory shared by
 * every instance, so setFactory changes how all later reads create records.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.ObjectRecord;

import java.io.IOException;

public class SampleContainer extends ProfilingData {
    public interface SampleSeriesFactory {
        ObjectRecord create();
    }

    /**
     * Starts as the plain ObjectRecord factory. It is static, so it should be replaced before any
     * read that depends on the new factory.
     */
    private static SampleSeriesFactory factory = new DefaultSampleSeriesFactory();

    public static void setFactory(SampleSeriesFactory factory) {
        SampleContainer.factory = factory;
    }

    public static SampleSeriesFactory getFactory() {
        return factory;
    }

    private ObjectRecord[] sampleSeries;
    private int[] flags;

    public ObjectRecord[] getSampleSeries() {
        return sampleSeries;
    }

    public int[] getFlags() {
        return flags;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);
        int sampleSeriesLength = dataReader.readInt();
        // A zero count gives an empty array and reads no records.
        if (sampleSeriesLength < 0) {
            throw new IOException("Invalid sample series count: " + sampleSeriesLength);
        }
        sampleSeries = new ObjectRecord[sampleSeriesLength];
        for (int i = 0; i < sampleSeries.length; i++) {
            // The factory must return a fresh, non-null record on each call, because each record
            // is immediately filled by its own read.
            sampleSeries[i] = factory.create();
            sampleSeries[i].read(dataReader, version);
        }
        int flagsLength = dataReader.readInt();
        if (flagsLength < 0) {
            throw new IOException("Invalid flags count: " + flagsLength);
        }
        // As with the records, a zero count leaves an empty flags array.
        flags = new int[flagsLength];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = dataReader.readInt();
        }
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public boolean isStreamable() {
        return true;
    }

    /**
     * Creates plain ObjectRecord instances.
     */
    private static class DefaultSampleSeriesFactory implements SampleSeriesFactory {
        @Override
        public ObjectRecord create() {
            return new ObjectRecord();
        }
    }
}
