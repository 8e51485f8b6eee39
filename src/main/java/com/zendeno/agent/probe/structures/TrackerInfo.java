package com.zendeno.agent.probe.structures;

import java.io.DataInput;
import java.io.IOException;

/**
 * Tracking data read back from a stream.
 */
public class TrackerInfo extends TrackingData {

    public TrackerInfo(DataInput in, int version) throws IOException {
        // Reads the layout that TrackingData.write writes.
        super(in, version);
    }
}
