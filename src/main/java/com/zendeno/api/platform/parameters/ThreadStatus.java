package com.zendeno.api.platform.parameters;

import com.zendeno.core.recording.SequenceSource;

/**
 * Possible thread states.
 */
public enum ThreadStatus {
    /**
     * All threads.
     */
    ALL(SequenceSource.ALL),

    /**
     * Running threads.
     */
    RUNNING(SequenceSource.RUNNING),

    /**
     * Sleeping threads.
     */
    SLEEPING(SequenceSource.SLEEPING),

    /**
     * Blocking threads.
     */
    BLOCKING(SequenceSource.BLOCKING),

    /**
     * Network I/O.
     */
    NET_IO(SequenceSource.NET_IO);

    /**
     * The value for the thread status.
     */
    private SequenceSource value;

    /**
     * Value constructor.
     *
     * @param value
     *            the value.
     */
    ThreadStatus(SequenceSource value) {
        // Wraps a SequenceSource. getName returns its key and toString delegates to it, so the two
        // strings can differ.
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
