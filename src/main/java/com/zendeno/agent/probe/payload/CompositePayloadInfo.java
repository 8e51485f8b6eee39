/*
 * Adds a list of secondary payloads to a payload and merges incoming ones by type and description.
 * Each stored secondary is a PayloadEntry copy, so lookups with indexOf find a match whatever its
 * call tree or thread.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.context.ProbeContext2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A payload with secondary payloads (for example the JDBC statements of a JPA operation). Equal
 * secondary payloads are merged.
 */
public class CompositePayloadInfo extends BasePayloadInfo {

    protected List<BasePayloadInfo> secondaryPayloads = new ArrayList<BasePayloadInfo>();

    public CompositePayloadInfo() {
    }

    public CompositePayloadInfo(ProbeContext2 context, String description) {
        super(context, description);
    }

    @Override
    public Collection<BasePayloadInfo> getSecondaryPayloads() {
        return secondaryPayloads;
    }

    public void mergeSecondaryPayloads(Collection<BasePayloadInfo> others) {
        if (others != null) {
            for (BasePayloadInfo other : others) {
                // A lookup key is needed because PayloadEntry.equals only matches other
                // PayloadEntry objects; for example, an existing entry with count 2 that meets an
                // equal one with count 3 ends with count 5.
                PayloadEntry entry = other instanceof PayloadEntry ? (PayloadEntry) other : new PayloadEntry(other);
                int index = secondaryPayloads.indexOf(entry);
                if (index >= 0) {
                    secondaryPayloads.get(index).merge(other);
                } else {
                    // A fresh copy is stored, with its own times array, so later merges into it
                    // leave the caller's payload untouched.
                    secondaryPayloads.add(new PayloadEntry(other));
                }
            }
        }
    }

    @Override
    public Object clone() {
        // super.clone shares the list reference, so the clone gets a new list of copied entries
        // and merging into one side never changes the other.
        CompositePayloadInfo clone = (CompositePayloadInfo) super.clone();
        clone.secondaryPayloads = new ArrayList<BasePayloadInfo>();
        for (BasePayloadInfo secondaryPayload : secondaryPayloads) {
            clone.secondaryPayloads.add(new PayloadEntry(secondaryPayload));
        }
        return clone;
    }
}
