/*
 * Enumerates thread states used to filter recorded data, each with a numeric id, a padded display
 * label, a lookup key and an active flag. Three lookups map a key, a trimmed label or an id back
 * to a constant.
 */
package com.zendeno.core.recording;

public enum SequenceSource implements Labeled {
    /**
     * ALL carries id 4 though declared first, so ids must be read with getId, not ordinal.
     */
    ALL(4, "All states ", "all", true),
    RUNNING(1, "Runnable ", "running", true),
    SLEEPING(2, "Waiting ", "waiting", false),
    BLOCKING(3, "Blocked ", "blocking", false),
    NET_IO(5, "Net IO ", "netio", false);

    /**
     * Excludes ALL, listing the four individual states in declaration order.
     */
    public static SequenceSource[] visibleStates = new SequenceSource[]{RUNNING, SLEEPING, BLOCKING, NET_IO};

    /**
     * A null key gives RUNNING, not ALL; an unmatched key gives null, and fromKey("netio") returns
     * NET_IO.
     */
    public static SequenceSource fromKey(String key) {
        if (key == null) return RUNNING;
        SequenceSource[] sources = SequenceSource.values();
        int count = sources.length;
        int index = 0;
        while (index < count) {
            SequenceSource sequenceSource = sources[index];
            if (sequenceSource.getKey().equals(key)) {
                return sequenceSource;
            }
            ++index;
        }
        return null;
    }

    public static SequenceSource fromLabel(String label) {
        if (label == null) return RUNNING;
        SequenceSource[] sources = SequenceSource.values();
        int count = sources.length;
        int index = 0;
        while (index < count) {
            SequenceSource sequenceSource = sources[index];
            // Stored labels carry a trailing space that is trimmed before comparing, so "Blocked"
            // matches BLOCKING but "Blocked " does not; null gives RUNNING.
            if (sequenceSource.getLabel().trim().equals(label)) {
                return sequenceSource;
            }
            ++index;
        }
        return null;
    }

    /**
     * Unknown ids, including 0, return null; fromId(4) returns ALL.
     */
    public static SequenceSource fromId(int id) {
        SequenceSource[] sources = SequenceSource.values();
        int count = sources.length;
        int index = 0;
        while (index < count) {
            SequenceSource sequenceSource = sources[index];
            if (sequenceSource.getId() == id) {
                return sequenceSource;
            }
            ++index;
        }
        return null;
    }

    private int id;
    private String label;
    private String key;
    private boolean active;

    private SequenceSource(int id, String label, String key, boolean active) {
        this.id = id;
        this.label = label;
        this.key = key;
        this.active = active;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
