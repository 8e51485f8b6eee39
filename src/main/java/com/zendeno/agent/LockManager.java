package com.zendeno.agent;

/**
 * Reports to the host when a thread starts and stops sleeping, so its time counts as waiting.
 */
public class LockManager {

    /**
     * Call with entering true when the sleep begins and false when it ends.
     */
    public static native void handleSleep(Thread thread, boolean entering);

    private LockManager() {
    }
}
