package com.zendeno.agent.probe.errors;

/**
 * Wraps an exception that a probe must pass on to the intercepted code; the cause is rethrown.
 */
public class ProbeWriteException extends Exception {

    /**
     * Takes only a cause and no message; that cause is what is rethrown.
     */
    public ProbeWriteException(Throwable cause) {
        super(cause);
    }
}
