/*
 * Builds a telemetry answer by hand in the layout SampleSeries.read consumes: three rows, each a
 * time, ten zero columns, and then a freed count and a created count. It reads the answer, fills a
 * RecordedThroughput from it, and checks both series, their peaks and the maximum total.
 */
package com.zendeno.core.telemetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zendeno.core.comm.listener.TelemetryBuilder;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ProbeSeries;
import com.zendeno.core.series.SampleBuffer;
import com.zendeno.core.util.VersionedDataInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class RecordedThroughputTest {

    @Test
    public void holdsTheSamplesOfATelemetryAnswerInOrderWithTheirPeak() throws IOException {
        int[] times = {10, 20, 30};
        int[] freed = {5, 9, 7};
        int[] created = {1, 4, 2};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0); // no additional telemetry headers
        out.writeInt(times.length);
        out.writeInt(0); // no additional series
        for (int i = 0; i < times.length; i++) {
            // Each row's time is the listed value times 10000, so 10 is written as 100000.
            out.writeLong(times[i] * 10000L);
            for (int j = 0; j < 10; j++) {
                out.writeInt(0);
            }
            // The freed and created counts are the last two columns of a row, after the ten zeros.
            out.writeInt(freed[i]);
            out.writeInt(created[i]);
        }
        out.writeInt(0); // no stack traces
        SampleSeries samples = new SampleSeries(null);
        samples.read(new VersionedDataInput(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 8), 41);

        RecordedThroughput telemetry = new RecordedThroughput(null);
        telemetry.fill(new TelemetryBuilder(null, samples));

        ProbeSeries freedSeries = telemetry.getEntries().get(0);
        // The peak of the freed series is the largest of 5, 9 and 7.
        assertEquals(9, freedSeries.getPeak());
        SampleBuffer.Storage storage = freedSeries.getStorage();
        assertEquals(3, storage.getSize());
        // a series keeps the values in its first array and their times in the second
        assertArrayEquals(freed, Arrays.copyOf(storage.getTimes(), 3));
        assertArrayEquals(times, Arrays.copyOf(storage.getValues(), 3));
        // The created series peaks at 4, the largest of 1, 4 and 2.
        assertEquals(4, telemetry.getEntries().get(1).getPeak());
        // For these rows the maximum total is 9, equal to the peak of the freed series.
        assertEquals(9, telemetry.getMaxTotal());
    }
}
