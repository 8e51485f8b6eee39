package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Fires when the JVM shuts down, from a shutdown hook.
 */
public class JvmStopTrigger extends RuntimeTrigger {

    public JvmStopTrigger(XMLElement triggerElement) throws IOException {
        super(triggerElement);
        // The hook runs at JVM shutdown. Fire still checks whether the trigger is enabled at that
        // time, so a trigger disabled before shutdown does nothing.
        Runtime.getRuntime().addShutdownHook(new Thread("_zendeno_jvm_stop_trigger") {
            public void run() {
                fire();
            }
        });
    }
}
