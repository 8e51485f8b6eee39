package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeName;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The GET_PROBE_DESCRIPTIONS answer: whether the agent's probe list is complete, then one entry
 * per probe (a true flag and the probe's metadata) up to a false flag. Probes are numbered in the
 * order they arrive.
 */
public class ProbeDataSet extends ProfilingData {
    private boolean enabled;
    /**
     * LinkedHashMap keeps the probes in the order the agent sent them.
     */
    private final Map<Integer, String> probes = new LinkedHashMap<Integer, String>();
    private final Map<String, FrontendProbeMetaData> payloadNames = new LinkedHashMap<String, FrontendProbeMetaData>();

    public ProbeDataSet() {
    }

    /**
     * An answer made without an agent: no probes, complete when enabled.
     */
    public ProbeDataSet(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<Integer, String> getProbes() {
        return probes;
    }

    public Map<String, FrontendProbeMetaData> getPayloadNames() {
        return payloadNames;
    }

    @Override
    public void readFrom(DataReader in, int version) throws IOException {
        // The completeness flag comes before any entries, so it must be read first.
        enabled = in.readBoolean();
        // Ids count from 0 in arrival order, so the third probe read gets id 2. The maps are not
        // cleared, so a second read overwrites ids from 0 again.
        int id = 0;
        while (in.readBoolean()) {
            FrontendProbeMetaData metaData = new FrontendProbeMetaData();
            metaData.readFrom(in, ProbeName.maximumDescriptionSize);
            probes.put(id++, metaData.getProbeName());
            // A repeated probe name gets its own id in probes but replaces the earlier metadata
            // here.
            payloadNames.put(metaData.getProbeName(), metaData);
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
}
