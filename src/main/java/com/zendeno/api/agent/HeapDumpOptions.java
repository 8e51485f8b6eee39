/*
 * Immutable holder of four heap-dump flags, set once in the constructor and read back through
 * getters, with no logic of its own.
 */
package com.zendeno.api.agent;

/**
 * Options for a heap dump triggered through the controller API.
 */
public class HeapDumpOptions {

    private final boolean fullGc;
    private final boolean selectRecorded;
    private final boolean primitiveData;
    private final boolean calculateRetainedSizes;

    /**
     * Arguments are stored by position in field order; since all four are booleans, two swapped
     * arguments at a call site still compile.
     */
    public HeapDumpOptions(boolean fullGc, boolean selectRecorded, boolean primitiveData, boolean calculateRetainedSizes) {
        this.fullGc = fullGc;
        this.selectRecorded = selectRecorded;
        this.primitiveData = primitiveData;
        this.calculateRetainedSizes = calculateRetainedSizes;
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public boolean isSelectRecorded() {
        return selectRecorded;
    }

    public boolean isPrimitiveData() {
        return primitiveData;
    }

    public boolean isCalculateRetainedSizes() {
        return calculateRetainedSizes;
    }
}
