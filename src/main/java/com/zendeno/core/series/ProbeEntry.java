/*
 * Binds a SampledCost to a probe's metadata as a ValueEntry, so the cost's states become this
 * entry's sample data, and serialises the cost ahead of the inherited sample data. Replacing the
 * value carries over a known stop time when the new cost has none.
 */
package com.zendeno.core.series;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.EventSchema;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.heap.SampledCost;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeEntry extends ValueEntry<SampledCost> {
    private FrontendProbeMetaData probeKey;

    public ProbeEntry(SampledCost value, FrontendProbeMetaData holder) {
        super(value);
        probeKey = holder;
    }

    public ProbeEntry() {
    }

    /**
     * Mirrors write: the cost is read first, setValue then feeds its states into the buffer, and
     * the inherited read(in, version) consumes what super.write emitted after the cost.
     */
    public void read(DataInput in, int version, AgentConnection connection, EventSchema schema) throws IOException {
        SampledCost constructor = new SampledCost(0);
        constructor.read(in, connection, schema, version);
        setValue(constructor);
        read(in, version);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        getValue().write(out, probeKey, null, false);
        super.write(out);
    }

    /**
     * When ValueEntry's constructor calls this override, getValue is still null and no fallback
     * applies. Example: old stop time 120, new stop time 0, so the new cost gets 120 as its
     * fallback before it replaces the old one.
     */
    @Override
    public synchronized void setValue(SampledCost value) {
        SampledCost oldValue = getValue();
        if (oldValue != null)
            if (oldValue.getStopTimeSeconds() > 0 && value.getStopTimeSeconds() == 0)
                value.setFallback(oldValue.getStopTimeSeconds());
        super.setValue(value);
    }
}
