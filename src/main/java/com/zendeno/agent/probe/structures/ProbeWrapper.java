package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * Probe that only exposes the metadata it was built with.
 */
public class ProbeWrapper implements Probe {

    private ProbeMetaData metaData;

    public ProbeWrapper(ProbeMetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public ProbeMetaData getMetaData() {
        return metaData;
    }

}
