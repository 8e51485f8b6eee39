/*
 * Extends a merged payload so that its secondary payloads are merged as well, and writes them
 * after the main payload. Both the constructor and merge fold the incoming payload's secondaries
 * into the list, grouped by type and description.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeName;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A merged payload that keeps its secondary payloads, merged by type and description.
 */
public class MergedTreePayload extends MergedPayload {

    private List<BasePayloadInfo> secondaryPayloads = new ArrayList<BasePayloadInfo>();

    public MergedTreePayload(BasePayloadInfo source) {
        super(source);
        // Runs after the copy in super, so a source that already has secondaries, such as another
        // MergedTreePayload or a CompositePayloadInfo, brings them along.
        mergeSecondary(source.getSecondaryPayloads());
    }

    @Override
    public Collection<BasePayloadInfo> getSecondaryPayloads() {
        return secondaryPayloads;
    }

    @Override
    public void merge(BasePayloadInfo other) {
        super.merge(other);
        mergeSecondary(other.getSecondaryPayloads());
    }

    private void mergeSecondary(Collection<BasePayloadInfo> others) {
        if (others != null) {
            for (BasePayloadInfo other : others) {
                // Each stored entry is a PayloadEntry copy, whose getSecondaryPayloads returns
                // null, so secondaries nested more than one level deep are not kept.
                PayloadEntry entry = new PayloadEntry(other);
                int index = secondaryPayloads.indexOf(entry);
                if (index >= 0) {
                    // Adds the other's count and times to the matching entry, for example counts
                    // of 1 and 4 become 5.
                    secondaryPayloads.get(index).merge(other);
                } else {
                    secondaryPayloads.add(entry);
                }
            }
        }
    }

    @Override
    protected void writeSecondary(DataOutputStream out, int timeIndex, Set<ProbeName> descriptors) throws IOException {
        for (BasePayloadInfo secondaryPayload : secondaryPayloads) {
            ProbeName descriptor = secondaryPayload.getZendeNoDescriptor();
            descriptors.add(descriptor);
            out.writeBoolean(true);
            out.writeInt(secondaryPayload.getType());
            out.writeInt(descriptor.getId());
            out.writeInt(secondaryPayload.getCount());
            out.writeLong(secondaryPayload.getTime(timeIndex));
        }
        out.writeBoolean(false);
    }
}
