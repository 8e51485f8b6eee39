package com.zendeno.api.platform.parameters;

import com.zendeno.core.recording.RecordingSettings;

/**
 * Aggregation levels.
 */
public enum Aggregation {
    /**
     * Aggregate by method.
     */
    METHOD(RecordingSettings.METHOD),

    /**
     * Aggregate by class.
     */
    CLASS(RecordingSettings.CLASS),

    /**
     * Aggregate by package.
     */
    PACKAGE(RecordingSettings.PACKAGE),

    /**
     * Aggregate by J2EE component.
     */
    J2EE_COMPONENTS(RecordingSettings.J2EE_COMPONENTS);

    /**
     * The value for the aggregation.
     */
    private RecordingSettings value;

    /**
     * Value constructor.
     *
     * @param value
     *            the value.
     */
    Aggregation(RecordingSettings value) {
        // Wraps a RecordingSettings value. getName returns its key, while toString delegates to
        // the value's toString, so the two can differ.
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
