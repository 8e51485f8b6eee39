/*
 * Reads a stored payload, then its secondary payloads, from the form BasePayloadInfo.save writes
 * when its secondary flag is set.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.ProbeNameByKey;
import com.zendeno.agent.util.collections.LongLongMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A stored payload followed by its secondary payloads.
 */
public class ExtendedPayloadInfo extends StoredPayloadInfo {

    private List<BasePayloadInfo> secondaryPayloads = new ArrayList<BasePayloadInfo>();

    public ExtendedPayloadInfo() {
    }

    @Override
    public void read(DataReader in, LongLongMap snapshotId2Thread, ProbeNameByKey probeNames, int version) throws IOException {
        super.read(in, snapshotId2Thread, probeNames, version);
        // A true flag comes before each secondary payload and a false flag ends the list.
        // Secondaries are read as plain StoredPayloadInfo, with no flags of their own, because
        // they are saved with secondary false.
        while (in.readBoolean()) {
            StoredPayloadInfo secondaryPayload = new StoredPayloadInfo();
            secondaryPayload.read(in, snapshotId2Thread, probeNames, version);
            secondaryPayloads.add(secondaryPayload);
        }
    }

    @Override
    public Collection<BasePayloadInfo> getSecondaryPayloads() {
        return secondaryPayloads;
    }
}
