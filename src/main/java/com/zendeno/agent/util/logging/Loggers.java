package com.zendeno.agent.util.logging;

public class Loggers {

    /**
     * Writes each message as a line to standard error, with the agent's prefix.
     */
    public static final LogTarget DEFAULT = new LogTarget() {
        public void write(String message) {
            // Standard error keeps these messages apart from the program's standard output.
            System.err.println("ZendeNo> " + message);
        }
    };
}
