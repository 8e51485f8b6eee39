package com.zendeno.core.protocol.session;

import com.zendeno.api.platform.data.ProbeInfo;

import java.util.Map;

/**
 * The probe names of a connection by probe id, as the agent described them.
 */
public class ProbeInfoMap implements ProbeInfo {
    private final Map<Integer, String> probes;

    public ProbeInfoMap(Map<Integer, String> probes) {
        this.probes = probes;
    }

    @Override
    public String getProbeName(int probeId) {
        // A connection without probe data, or an unknown id, gives null.
        return probes == null ? null : probes.get(probeId);
    }

    @Override
    public String toString() {
        // Prints "null" when there is no map.
        return String.valueOf(probes);
    }
}
