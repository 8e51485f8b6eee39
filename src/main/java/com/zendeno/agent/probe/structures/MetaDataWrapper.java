/*
 * Adapts a ProbeMetaData to the Probe interface by returning the given metadata unchanged from
 * getMetaData.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class MetaDataWrapper implements Probe {

    private ProbeMetaData metaData;

    public MetaDataWrapper(ProbeMetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public ProbeMetaData getMetaData() {
        return metaData;
    }

}
