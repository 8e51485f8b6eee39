/*
 * Two monitor contention states, each with a numeric wire code, a display label returned by
 * toString, and a color.
 */
package com.zendeno.core.heap;

import java.awt.Color;

public enum MonitorState implements ColorScheme {
    BLOCKED(1, "Blocked", RED),
    WAITING(2, "Waiting", ORANGE);

    private int code;
    private String label;
    private Color color;

    /**
     * Any code other than 1 or 2 maps to WAITING rather than failing.
     */
    public static MonitorState fromCode(int code) {
        for (MonitorState value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }

        return WAITING;
    }

    private MonitorState(int code, String label, Color color) {
        this.code = code;
        this.label = label;
        this.color = color;
    }

    public int getCode() {
        return code;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String toString() {
        return label;
    }
}
