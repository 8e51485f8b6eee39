/*
 * Extends the monitor entry reader to resolve blocked entries over time and to keep a running
 * history across reads. Each read takes the base list and a second list of in-progress entries,
 * and marks the second list live with a duration of Integer.MAX_VALUE. computeOwners then swaps
 * out the previous live entries for the new ones and walks every distinct start and end time. At
 * each time it removes, per monitor, the candidate ending there and splits the longer candidates
 * into retainedMonitors. cutoff keeps later reads from rescanning resolved times, and readFrom and
 * writeTo persist this state.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.core.heap.MonitorEntry;
import com.zendeno.core.util.collections.lists.LongList;
import com.zendeno.core.util.collections.longs.LongArrayList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class MonitorOwnerLoader extends MonitorEntryLoader {

    /**
     * In-progress entries from the latest read, marked live and replaced on each read.
     */
    private ArrayList<MonitorEntry> readMonitors;

    private ArrayList<MonitorEntry> monitors = new ArrayList<>();
    private ArrayList<MonitorEntry> retainedMonitors = new ArrayList<>();

    /**
     * computeOwners skips times below this value and raises it at any time where every candidate
     * list is resolved. Loading data older than version 37 sets it to Long.MAX_VALUE.
     */
    private long cutoff = 0;
    private int threadCount;
    private int blockedCount;
    private long timestamp;

    /**
     * Read once from a system property. When it is set, computeOwners only merges the lists and
     * resolves nothing.
     */
    private static boolean dontCalculateOwners = Boolean.getBoolean("zendeno.dontCalculateMonitorOwners");

    public synchronized void clearMonitors() {
        monitors.clear();
        retainedMonitors.clear();
    }

    public ArrayList<MonitorEntry> getMonitors() {
        return monitors;
    }

    /**
     * Takes the other loader's lists, cutoff and timestamp, but not its thread or blocked counts.
     * The entry objects are shared between the two loaders.
     */
    public void copyFrom(MonitorOwnerLoader loader) {
        clearMonitors();
        monitors.addAll(loader.monitors);
        retainedMonitors.addAll(loader.retainedMonitors);
        cutoff = loader.cutoff;
        timestamp = loader.timestamp;
    }

    @Override
    public void read(DataReader reader, int agentVersion) throws IOException {
        super.read(reader, agentVersion);

        readMonitors = new ArrayList<>();

        readList(reader, readMonitors);

        for (MonitorEntry item : readMonitors) {
            // Ends as the end time of the last in-progress entry, or is left unchanged when the
            // list is empty.
            timestamp = item.getEndTime();

            // Set this to a special value to signal that they're "live"
            item.setDuration(Integer.MAX_VALUE);
        }

        // The counts follow the in-progress list in the stream, so they must be read after
        // readList.
        threadCount = reader.readInt();
        blockedCount = reader.readInt();

        computeOwners();
    }

    private synchronized void computeOwners() {
        // Throw away the items marked as "live" from last time
        Iterator<MonitorEntry> it = monitors.iterator();
        while (it.hasNext()) {
            MonitorEntry item = it.next();
            if (item.getDuration() == Integer.MAX_VALUE) {
                it.remove();
            }
        }

        // items holds this read's base list. Both it and the fresh live entries accumulate in
        // monitors across reads.
        monitors.addAll(items);
        monitors.addAll(readMonitors);

        if (dontCalculateOwners) {
            return;
        }

        // Remove the completed items from the retained monitors
        it = retainedMonitors.iterator();
        while (it.hasNext()) {
            MonitorEntry entry = it.next();
            if (entry.isComplete()) {
                it.remove();
            }
        }

        // The scan below advances a single index while times rise, so monitors must be ordered by
        // getTime.
        Collections.sort(monitors, MonitorEntry.BY_TIME);

        // Distinct times in ascending order. An end time of Long.MAX_VALUE is left out.
        SortedSet<Long> times = new TreeSet<>();
        for (MonitorEntry item : monitors) {
            times.add(item.getTime());
            if (item.getEndTime() < Long.MAX_VALUE) {
                times.add(item.getEndTime());
            }
        }

        Map<Integer, LinkedList<MonitorEntry>> candidates = new HashMap<>();

        int currentIndex = 0;

        // Go through each time slice
        for (Long ts : times) {
            long time = ts;
            // Skipped times do not advance currentIndex, so entries that start before cutoff are
            // still added at the first time that is processed.
            if (time < cutoff) {
                continue;
            }

            // Resolution runs before this slice's entries are added, so an entry starting now is
            // first checked at the next time.
            if (resolveOwners(candidates, time)) {
                cutoff = time;
            }

            MonitorEntry entry = monitors.size() > currentIndex ? monitors.get(currentIndex) : null;
            while (entry != null && entry.getTime() <= time) {
                // Only blocked entries become candidates, and they are grouped by monitor id.
                if (entry.isBlocked()) {
                    LinkedList<MonitorEntry> list = candidates.get(entry.getMonitorId());
                    if (list == null) {
                        list = new LinkedList<>();
                        candidates.put(entry.getMonitorId(), list);
                    }

                    list.add(entry);
                }
                entry = monitors.size() > ++currentIndex ? monitors.get(currentIndex) : null;
            }
        }
    }

    /**
     * In each monitor's list, removes the first entry that ends exactly at time. Every entry on
     * that list ending later is split before it, and the split part is retained. Returns true only
     * when every list is empty afterwards, and also when there are no lists. Example: A ends at 50
     * and B at 80. At time 50, A is removed, B.splitBefore(A) is retained, and B stays, so the
     * method returns false.
     */
    private boolean resolveOwners(Map<Integer, LinkedList<MonitorEntry>> candidates, long time) {
        // Go through the candidates for the current time
        boolean complete = true;

        Iterator<LinkedList<MonitorEntry>> it1 = candidates.values().iterator();
        while (it1.hasNext()) {
            LinkedList<MonitorEntry> list = it1.next();

            // Find the owner for this time
            Iterator<MonitorEntry> it2 = list.iterator();
            while (it2.hasNext()) {
                MonitorEntry item = it2.next();
                if (item.getEndTime() == time) {
                    // Split all candidates that end after the owner and retain the split parts
                    for (MonitorEntry candidate : list) {
                        if (candidate.getEndTime() > time) {
                            MonitorEntry newEntry = candidate.splitBefore(item);
                            retainedMonitors.add(newEntry);
                        }
                    }

                    it2.remove();
                    break;
                }
            }

            // Remove the whole list if we've found all of the owners
            if (list.isEmpty()) {
                it1.remove();
            } else {
                complete = false;
            }
        }

        return complete;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getBlockedCount() {
        return blockedCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasMonitors() {
        return !monitors.isEmpty();
    }

    /**
     * Versions below 37 have no retained list, cutoff or timestamp. For them cutoff becomes
     * Long.MAX_VALUE and timestamp is left unchanged.
     */
    public void readFrom(DataInput in, LongLongMap remapper, int version) throws IOException {
        readMonitorList(in, remapper, version, monitors);
        if (version >= 37) {
            readMonitorList(in, remapper, version, retainedMonitors);

            cutoff = in.readLong();
            timestamp = in.readLong();
        } else {
            cutoff = Long.MAX_VALUE;
        }
    }

    private void readMonitorList(DataInput in, LongLongMap remapper, int version,
            ArrayList<MonitorEntry> list) throws IOException {
        int n = in.readInt();
        list.ensureCapacity(n);

        // Each list gets a fresh interner, unlike the loader-wide one used for agent reads.
        LongArrayList interner = new LongArrayList();
        Map<LongList, LongList> interned = new HashMap<>();

        for (int i = 0; i < n; i++) {
            MonitorEntry me = new MonitorEntry();
            me.readFrom(in, remapper, interner, interned, version);
            list.add(me);
        }
    }

    /**
     * Writes in the order readFrom reads for version 37 and later.
     */
    public void writeTo(DataOutput out) throws IOException {
        writeMonitorList(out, monitors);
        writeMonitorList(out, retainedMonitors);
        out.writeLong(cutoff);
        out.writeLong(timestamp);
    }

    private void writeMonitorList(DataOutput out, ArrayList<MonitorEntry> list) throws IOException {
        int size = list.size();
        out.writeInt(size);
        if (size > 0) {
            for (MonitorEntry entry : list) {
                entry.writeTo(out);
            }
        }
    }

    /**
     * Without includeRetained, live entries and completed retained entries are left out.
     */
    public void collectMonitors(Collection<MonitorEntry> dump, boolean includeRetained) {
        if (includeRetained) {
            dump.addAll(monitors);
            dump.addAll(retainedMonitors);
        } else {
            for (MonitorEntry entry : monitors) {
                if (entry.getDuration() < Integer.MAX_VALUE) {
                    dump.add(entry);
                }
            }
            for (MonitorEntry entry : retainedMonitors) {
                if (!entry.isComplete()) {
                    dump.add(entry);
                }
            }
        }
    }

    public void addMonitors(ArrayList<MonitorEntry> items) {
        monitors.addAll(items);
    }
}
