/*
 * One labeled, colored sample series owned by a DataSeries; it adds a peak value and a format
 * threshold to SampleBuffer and feeds its owner's range values on every append.
 */
package com.zendeno.core.series;

import com.zendeno.core.telemetry.SeriesDescriptor;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeSeries extends SampleBuffer {

    public interface Filter {

        boolean accept(int i);
    }

    //----------------------------

    private DataSeries series;
    private SeriesDescriptor key;
    private String label;
    private Color color;

    private int peak = 0;
    /**
     * Lowest format whose data read accepts for this series; 0 by default.
     */
    private int threshold = 0;

    //----------------------------

    public ProbeSeries(DataSeries series, SeriesDescriptor key) {
        this.series = series;
        this.key = key;
        label = key.toString();
        color = key.getColor();
        // series must be non-null, since its usesDimmedColors decides whether the key color is
        // darkened.
        if (series.usesDimmedColors()) color = ColorPalette.darken(color);
    }

    //----------------------------

    public boolean supportsFormat(int format) {
        return format >= threshold;
    }

    @Override
    public void reset() {
        super.reset();
        peak = 0;
    }

    public ProbeSeries setThreshold(int threshold) {
        this.threshold = threshold;
        return this;
    }

    //----------------------------

    public DataSeries getSeries() {
        return series;
    }

    public SeriesDescriptor getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }

    public int getPeak() {
        return peak;
    }

    @Override
    public String toString() {
        return label;
    }

    //----------------------------

    @Override
    public synchronized void appendSamples(int[] xs, int[] ys, int offsetX, int offsetY) {
        super.appendSamples(xs, ys, offsetX, offsetY);

        // The peak covers the whole xs array, including elements before offsetX; xs is the array
        // copied into the time slots.
        for (int value : xs) peak = Math.max(peak, value);

        series.updateMaxTotal(peak);

        Storage tmpStorage = getStorage();
        int[] ys2 = tmpStorage.getValues();

        // Offers the first stored value as a minimum and the last as a maximum; an empty storage
        // offers 100 as the maximum.
        series.updateMinSample(ys2[0]);
        if (tmpStorage.getSize() == 0) series.updateMaxSample(100);
        else series.updateMaxSample(ys2[tmpStorage.getSize() - 1]);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(peak);
        super.write(out);
    }

    @Override
    public boolean read(DataInput in, int format) throws IOException {
        // Mirrors write: peak first, then the sample data.
        peak = in.readInt();
        return super.read(in, format);
    }

    @Override
    protected int interpolate(int i, int[] xs, int[] ys) {
        // Compaction uses the integer midpoint of the two x values; for example, 10 and 21 give
        // 15.
        return (xs[i] + xs[i + 1]) / 2;
    }

    //----------------------------

    public void copyFrom(ProbeSeries from)
    {
        // threshold is not copied, so a copy keeps the one it was built with.
        copyStorageFrom(from);
        this.peak = from.peak;
    }
}
