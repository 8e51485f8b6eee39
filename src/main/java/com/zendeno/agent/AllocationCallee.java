package com.zendeno.agent;

/**
 * Switch of the allocation hooks that the host inserts; set by InstrumentationCallee.setAllocRecording.
 */
public final class AllocationCallee {

    /**
     * Not volatile, so hook threads may see a change only later.
     */
    static boolean allocRecording = false;

    private AllocationCallee() {
    }
}
