/*
 * Kinds of extra telemetry, each with a numeric id and a display label. fromId turns a stored id
 * back into its constant by checking every constant in order, and toString gives the label.
 */
package com.zendeno.core.heap;

public enum TelemetryType {

    MEMORY_HEAP_USED(1, "Heap Memory Used"),

    MEMORY_HEAP_COMMITED(2, "Heap Memory Committed"),

    MEMORY_NON_HEAP_USED(4, "Non-Heap Memory Used"),

    MEMORY_NON_HEAP_COMMITED(5, "Non-Heap Memory Committed"),

    CPU_USAGE(7, "CPU usage"), GC_ACTIVITY(8, "GC activity");

    /**
     * The ids are not contiguous, so values such as 3 or 6 match no constant. An unknown id throws
     * AssertionError instead of returning null.
     */
    public static TelemetryType fromId(int id) {
        for (TelemetryType type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        throw new AssertionError("no additional telemetry type with id " + id + " found");
    }

    private int id;

    private String label;

    TelemetryType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }

}
