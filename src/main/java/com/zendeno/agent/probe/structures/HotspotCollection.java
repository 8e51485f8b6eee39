package com.zendeno.agent.probe.structures;

/**
 * Unbounded buffer for the hotspot events read back from a stream.
 */
public class HotspotCollection extends EventBuffer {

    @Override
    public EventBuffer createEmpty() {
        // Overridden so that an empty copy is again a HotspotCollection.
        return new HotspotCollection();
    }
}
