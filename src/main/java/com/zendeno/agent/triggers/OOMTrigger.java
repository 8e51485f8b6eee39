package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fires when the JVM runs out of memory. The JVM gives Java code no notice of that, so the host
 * calls outOfMemory when it sees the event.
 */
public class OOMTrigger extends RuntimeTrigger {

    /**
     * Copy-on-write, so outOfMemory can iterate without locking while triggers are being created.
     * Triggers are never removed.
     */
    private static final List<OOMTrigger> triggers = new CopyOnWriteArrayList<OOMTrigger>();

    public OOMTrigger(XMLElement triggerElement) throws IOException {
        super(triggerElement);
        triggers.add(this);
    }

    /**
     * Fires every enabled out-of-memory trigger.
     */
    public static void outOfMemory() {
        for (OOMTrigger trigger : triggers) {
            // Fire checks whether the trigger is enabled itself, so disabled triggers do nothing
            // here.
            trigger.fire();
        }
    }
}
