/*
 * Reads a list of counter entries after the base profiling data and keeps only the entries that
 * are not idle. The loader reports itself as compound but not streamable.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.MonitorUsageStatsEntry;

import java.io.IOException;
import java.util.ArrayList;

public class CounterLoader extends ProfilingData {

    private ArrayList<MonitorUsageStatsEntry> counters = new ArrayList<MonitorUsageStatsEntry>();

    public ArrayList<MonitorUsageStatsEntry> getCounters() {
        return counters;
    }

    @Override
    public void read(DataReader reader, int agentVersion) throws IOException {
        super.read(reader, agentVersion);

        // Each entry is preceded by a boolean flag, and a false flag ends the list, so an empty
        // list is a single false.
        while (reader.readBoolean()) {
            MonitorUsageStatsEntry counter = new MonitorUsageStatsEntry();
            counter.read(reader, agentVersion);
            // Idle entries are still read in full so the reader stays aligned with the next flag.
            // They are then dropped.
            if (!counter.isIdle()) {
                counters.add(counter);
            }
        }
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }
}
