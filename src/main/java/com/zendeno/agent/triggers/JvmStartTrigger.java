package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Fires once, when it is created: the agent reads the triggers when it starts in the JVM.
 */
public class JvmStartTrigger extends RuntimeTrigger {

    public JvmStartTrigger(XMLElement triggerElement) throws IOException {
        super(triggerElement);
        // Fires from the constructor, so the actions run as soon as the trigger is created, on the
        // thread that reads the triggers.
        fire();
    }
}
