/*
 * Holds the probe series of one chart in insertion order, keyed by descriptor index, plus range
 * values that each ProbeSeries widens as samples are appended. It also scales and labels values by
 * unit, writes and reads all entries in one binary layout, and tells weakly held listeners about
 * changes. read and copyFrom call notifyListeners after replacing data; appending samples does
 * not.
 */
package com.zendeno.core.series;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.telemetry.SeriesDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class DataSeries {

    protected static final int KILO = 1000;

    private ConfigSource source;
    /**
     * Weak references, so registration alone does not keep a listener reachable; cleared entries
     * are pruned in removeListener.
     */
    private final LinkedList<WeakReference<DataListener>> listeners = new LinkedList<WeakReference<DataListener>>();
    private LinkedHashMap<Integer, ProbeSeries> entries;
    /**
     * The three range values only widen through their update methods until resetRange, read or
     * copyFrom overwrite them.
     */
    private int maxTotal;
    private int minSample;
    private int maxSample;
    /**
     * The listener lock is reentrant, so a callback calling addListener or removeListener would
     * pass synchronized and change the list being iterated; this flag makes such calls do nothing.
     * Other threads block until notification ends.
     */
    private boolean notifying;

    //----------------------------

    public DataSeries(ConfigSource source) {
        entries = new LinkedHashMap<Integer, ProbeSeries>();
        this.source = source;
        resetRange();
    }

    //----------------------------

    public void addListener(DataListener listener) {
        synchronized (listeners) {
            if (notifying) return;
            // Removing first keeps one entry per listener, so adding the same listener again moves
            // it to the end of the notification order.
            removeListener(listener);
            listeners.addLast(new WeakReference<DataListener>(listener));
        }
    }

    public void removeListener(DataListener listener) {
        synchronized (listeners) {
            if (notifying) return;
            for (Iterator<WeakReference<DataListener>> iterator = listeners.iterator(); iterator.hasNext();) {
                WeakReference<DataListener> weak = iterator.next();
                // Compares by identity, not equals.
                if (weak.get() == listener || weak.get() == null) iterator.remove();
            }
        }
    }

    //----------------------------

    public int getMaxTotal() {
        return maxTotal;
    }

    public void updateMaxTotal(int maxTotal) {
        this.maxTotal = Math.max(this.maxTotal, maxTotal);
    }

    public int getMinSample() {
        return minSample;
    }

    public void updateMinSample(int min) {
        minSample = Math.min(minSample, min);
    }

    public int getMaxSample() {
        return maxSample;
    }

    public void updateMaxSample(int max) {
        // Zero is ignored, so the maximum stays at Integer.MIN_VALUE until a non-zero value
        // arrives.
        if (max != 0) maxSample = Math.max(maxSample, max);
    }

    public int getRange() {
        // Returns 0 until both bounds have left their reset sentinels.
        return minSample != Integer.MAX_VALUE && maxSample != Integer.MIN_VALUE ? maxSample - minSample : 0;
    }

    //----------------------------

    public Iterator<ProbeSeries> valueIterator() {
        return entries.values().iterator();
    }

    public Unit getUnit() {
        return Unit.PLAIN;
    }

    public int getUnitFactor() {
        // PERCENT values are scaled by 100, every other unit by 1.
        return getUnit() == Unit.PERCENT ? 100 : 1;
    }

    public float getScaleFactor() {
        return 1;
    }

    /**
     * For BYTES and MICROSECONDS, the result is divided down by the thousand step the scale
     * reaches. For example, bytes with v=3 and scale=2,000,000 gives 6,000,000 / 1,000,000 = 6.
     * For BYTES and MICROSECONDS the product is computed in long.
     */
    public int scaleValue(int v, int scale) {
        Unit unit = getUnit();
        if (unit == Unit.BYTES) {
            long value = (long) v * scale;
            if (scale >= KILO * KILO * KILO) value /= KILO * KILO * KILO;
            else if (scale >= KILO * KILO) value /= KILO * KILO;
            else if (scale >= KILO) value /= KILO;
            return (int) value;
        }
        // For MICROSECONDS the steps stop at a million: v=5 and scale=3,000 give 15,000 / 1,000 =
        // 15.
        if (unit == Unit.MICROSECONDS) {
            long value = (long) v * scale;
            if (scale >= KILO * KILO) value /= KILO * KILO;
            else if (scale >= KILO) value /= KILO;
            return (int) value;
        }
        // Other units multiply in int, so a product above Integer.MAX_VALUE wraps.
        return v * scale;
    }

    /**
     * The thresholds are divided by getScaleFactor, which is 1 here; for BYTES, 1,500 gives kB and
     * 2,000,000 gives MB. Units other than the three handled return an empty string.
     */
    public String formatUnit(int value) {
        Unit unit = getUnit();
        if (unit == Unit.BYTES) {
            float factor = getScaleFactor();
            if (value >= KILO * KILO * KILO * 1f / factor) return "GB";
            if (value >= KILO * KILO * 1f / factor) return "MB";
            if (value >= KILO * 1f / factor) return "kB";
            return "bytes";
        }

        if (unit == Unit.PERCENT) {
            return "%";
        }

        if (unit == Unit.MICROSECONDS) {
            float factor = getScaleFactor();
            if (value >= KILO * KILO * 1f / factor) return "s";
            if (value >= KILO * 1f / factor) return "ms";
            return "\u00b5s";
        }

        return "";
    }

    public void reset() {
        for (Iterator iter = valueIterator(); iter.hasNext();) {
            ProbeSeries entry = (ProbeSeries)iter.next();
            entry.reset();
        }
        resetRange();
    }

    /**
     * Layout: maxTotal, both range bounds as longs times 10,000, the entry count, then each
     * entry's index key followed by that entry's own data. read expects exactly this order.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(maxTotal);
        out.writeLong(minSample * 10000L);
        out.writeLong(maxSample * 10000L);
        out.writeInt(entries.size());
        for (Map.Entry<Integer, ProbeSeries> entry : entries.entrySet()) {
            out.writeInt(entry.getKey());
            entry.getValue().write(out);
        }
    }

    /**
     * Every index key in the stream must already be registered through addEntry, because entries
     * are looked up, not created. An entry reads its data only if supportsFormat(format) accepts
     * it. The result is always false, and a null input leaves the series untouched.
     */
    public boolean read(DataInput in, int format) throws IOException {
        if (in == null) return false;

        maxTotal = in.readInt();
        // Undoes the 10,000 factor applied by write.
        minSample = (int)(in.readLong() / 10000);
        maxSample = (int)(in.readLong() / 10000);

        int numEntries = in.readInt();
        for (int i=0; i < numEntries; i++) {
            Integer hash = in.readInt();
            ProbeSeries entry = (ProbeSeries) entries.get(hash);
            if (entry.supportsFormat(format)) entry.read(in, format);
        }
        notifyListeners();
        return false;
    }

    //------------------------------------------------------------------------

    protected ConfigSource getSource() {
        return source;
    }

    protected void clearEntries() {
        entries.clear();
    }

    protected void addEntry(ProbeSeries entry) {
        // A second entry with the same index replaces the first but keeps its insertion position.
        entries.put(entry.getKey().getIndex(), entry);
    }

    protected void removeEntry(SeriesDescriptor key) {
        entries.remove(key.getIndex());
    }

    //------------------------------------------------------------------------

    public ProbeSeries getEntry(SeriesDescriptor key) {
        return (ProbeSeries) entries.get(key.getIndex());
    }

    /**
     * Returns the live map, so changes made by callers act on this series directly.
     */
    public LinkedHashMap<Integer, ProbeSeries> getEntries() {
        return entries;
    }

    /**
     * Cleared references are skipped but stay in the list until removeListener prunes them. The
     * finally block keeps a listener that throws from leaving add and remove disabled.
     */
    public void notifyListeners() {
        synchronized (listeners) {
            notifying = true;
            try {
                DataChangeEvent event = new DataChangeEvent(this);
                for (WeakReference<DataListener> weak : listeners) {
                    DataListener listener = weak.get();
                    if (listener != null) listener.onDataChanged(event);
                }
            }
            finally {
                notifying = false;
            }
        }
    }

    //------------------------------------------------------------------------

    private void resetRange() {
        maxTotal = 0;
        minSample = Integer.MAX_VALUE;
        maxSample = Integer.MIN_VALUE;
    }

    /**
     * Copies the range values and rebuilds each entry with this series as its owner, then
     * notifies. The threshold of each source entry is not carried over.
     */
    public synchronized void copyFrom(DataSeries from) {
        maxTotal = from.maxTotal;
        minSample = from.minSample;
        maxSample = from.maxSample;

        entries.clear();
        for (Map.Entry<Integer, ProbeSeries> entry : from.entries.entrySet()) {
            ProbeSeries probeSeries = entry.getValue();
            // Each copy is rebuilt with this series as its owner and gets its own copy of the
            // source's sample storage.
            ProbeSeries series = new ProbeSeries(this, probeSeries.getKey());
            series.copyFrom(probeSeries);
            entries.put(entry.getKey(), series);
        }

        notifyListeners();
    }

    /**
     * ProbeSeries darkens its key color when this returns true.
     */
    public boolean usesDimmedColors() {
        return true;
    }
}
