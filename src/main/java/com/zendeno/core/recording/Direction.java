/*
 * Names the three reference directions, each with a numeric id, a phrase for display text, and a
 * short value that toString returns and fromXmlValue parses back.
 */
package com.zendeno.core.recording;

public enum Direction {
    INCOMING(1, "incoming reference", "incoming"),
    OUTGOING(2, "outgoing reference", "outgoing"),
    MIXED(3, "reference", "mixed");

    private int id;
    private String description;
    private String xmlValue;

    private Direction(int id, String description, String xmlValue) {
        this.id = id;
        this.description = description;
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return this.xmlValue;
    }

    /**
     * Pluralizes by appending s, so INCOMING.describe(true) gives "incoming references".
     */
    public String describe(boolean plural) {
        return plural ? this.description + "s" : this.description;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.xmlValue;
    }

    /**
     * Matches exactly and case-sensitively: "mixed" gives MIXED, while "Mixed" or null matches
     * nothing and throws IllegalArgumentException.
     */
    public static Direction fromXmlValue(String xmlValue) {
        Direction[] directions = Direction.values();
        int count = directions.length;
        int index = 0;
        while (index < count) {
            Direction direction = directions[index];
            if (direction.getXmlValue().equals(xmlValue)) {
                return direction;
            }
            ++index;
        }
        throw new IllegalArgumentException("unknown xmlValue " + xmlValue);
    }
}
