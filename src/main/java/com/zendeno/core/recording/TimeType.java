/*
 * Maps the integer ids 1 and 2 to elapsed and estimated CPU time, using the label as the display
 * string.
 */
package com.zendeno.core.recording;

public enum TimeType {
    ELAPSED(1, "Elapsed time"),
    ESTIMATED_CPU(2, "Estimated CPU time");

    /**
     * Unknown ids, such as 0 or 3, raise an AssertionError rather than returning null.
     */
    public static TimeType fromId(int id) {
        TimeType[] timeTypes = TimeType.values();
        int count = timeTypes.length;
        int index = 0;
        while (index < count) {
            TimeType timeType = timeTypes[index];
            if (timeType.getId() == id) {
                return timeType;
            }
            ++index;
        }
        throw new AssertionError((Object) ("no time type with id " + id + " found"));
    }

    private int id;
    private String label;

    private TimeType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
