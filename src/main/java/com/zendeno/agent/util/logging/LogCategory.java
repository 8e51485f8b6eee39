package com.zendeno.agent.util.logging;

/**
 * Category of a debug message. The id is what the native log output receives.
 */
public enum LogCategory {
    /**
     * Ids are given explicitly, so reordering the constants does not change them.
     */
    COMMON(0);

    private final int id;

    LogCategory(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
