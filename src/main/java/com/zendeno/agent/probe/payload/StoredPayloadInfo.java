package com.zendeno.agent.probe.payload;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.ProbeNameByKey;
import com.zendeno.agent.util.collections.LongLongMap;

import java.io.IOException;

/**
 * A payload read back from the stored form written by BasePayloadInfo.save.
 */
public class StoredPayloadInfo extends BasePayloadInfo {

    public StoredPayloadInfo() {
    }

    /**
     * A recorded snapshot id is mapped back to a thread id when a map is given.
     */
    public void read(DataReader in, LongLongMap snapshotId2Thread, ProbeNameByKey probeNames, int version) throws IOException {
        // The order must match BasePayloadInfo.save.
        type = in.readInt();
        descriptor = probeNames.getProbeName(in.readInt());
        callTreeId = in.readInt();
        threadManagerId = in.readLong();
        if (snapshotId2Thread != null) {
            // The stored value is a snapshot id that is turned into a thread id.
            threadManagerId = snapshotId2Thread.get(threadManagerId);
        }
        timeStampMicro = in.readLong();
        count = in.readInt();
        for (int i = TIME_FIRST; i <= TIME_LAST; i++) {
            times[i] = in.readLong();
        }
    }
}
