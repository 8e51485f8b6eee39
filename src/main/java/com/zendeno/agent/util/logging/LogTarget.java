package com.zendeno.agent.util.logging;

/**
 * Receives progress messages of agent actions.
 */
public interface LogTarget {

    /**
     * Called once per message; DEFAULT prints each message on its own line.
     */
    void write(String message);
}
