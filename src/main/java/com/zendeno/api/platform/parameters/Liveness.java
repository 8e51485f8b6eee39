package com.zendeno.api.platform.parameters;

import com.zendeno.core.recording.ObjectScope;

/**
 * Liveness settings.
 */
public enum Liveness {
    /**
     * Only consider live objects.
     */
    LIVE(ObjectScope.LIVE),

    /**
     * Only consider objects that have been GC'ed.
     */
    GCED(ObjectScope.GCED),

    /**
     * Consider both live and GC'ed objects.
     */
    ALL(ObjectScope.ALL);

    /**
     * The value for the liveness.
     */
    private ObjectScope value;

    /**
     * Value constructor.
     *
     * @param value
     *            the value.
     */
    Liveness(ObjectScope value) {
        // getName yields the ObjectScope key and toString yields the ObjectScope's own text, and
        // the two can differ.
        this.value = value;
    }

    /**
     * Returns the name of the value.
     *
     * @return the name.
     */
    public String getName() {
        return value.getKey();
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return value.toString();
    }

}
