/*
 * Enumerates thread states, each with a stored numeric id, a label and a display color from the
 * ColorScheme palette, and serves them as StatusDescriptors.
 */
package com.zendeno.core.heap;

import java.awt.Color;

public enum ThreadStatus implements StatusDescriptor, ColorScheme {

    DEAD(1, "Dead", GREY),
    RUNNABLE(63, "Runnable", GREEN),
    BLOCKED(64, "Blocked", RED),
    WAITING(65, "Waiting", ORANGE),
    NET_IO(66, "Net I/O", CYAN);

    /**
     * Holds every state but DEAD, in an order that differs from declaration order.
     */
    public static final ThreadStatus[] activeStates = { RUNNABLE, WAITING, BLOCKED, NET_IO };
    
    /**
     * Scans the stored ids, not the ordinals, so byId(64) is BLOCKED; an unknown id throws
     * AssertionError.
     */
    public static ThreadStatus byId(int id) {
        for (ThreadStatus value : values()) {
            if (value.getId() == id)
                return value;
        }
        throw new AssertionError("no thread status type with id " + id + " found");
    }

    private int id;

    private String label;

    private Color color;

    private ThreadStatus(int id, String label, Color color) {
        this.id = id;
        this.label = label;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    @Override
    public Color getColor() {
        return color;
    }

    /**
     * Returns the ordinal, so reordering the constants changes sorting by index.
     */
    @Override
    public int getIndex() {
        return ordinal();
    }
    
    @Override
    public Color getColor2() {
        return getColor();
    }

    @Override
    public String getName() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }

}
