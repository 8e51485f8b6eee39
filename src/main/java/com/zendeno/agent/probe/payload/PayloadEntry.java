package com.zendeno.agent.probe.payload;

/**
 * A copy of a payload for merging: entries with equal type and description are equal, whatever
 * their call tree or thread.
 */
public class PayloadEntry extends BasePayloadInfo {

    public PayloadEntry(BasePayloadInfo source) {
        copyFrom(source);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Call tree and thread are ignored, so entries from different call trees merge.
        if (!(o instanceof PayloadEntry)) return false;

        PayloadEntry that = (PayloadEntry) o;

        if (getType() != that.getType()) return false;
        String description = getDescription();
        return description != null ? description.equals(that.getDescription()) : that.getDescription() == null;
    }

    public int hashCode() {
        String description = getDescription();
        // This is consistent with equals and uses only type and description.
        return 31 * getType() + (description != null ? description.hashCode() : 0);
    }
}
