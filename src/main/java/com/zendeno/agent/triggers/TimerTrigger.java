package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fires once after "time" units ("unit": "s", "m" or "h", seconds if absent) from its creation, or
 * every "time" units if "recurring" is true.
 */
public class TimerTrigger extends RuntimeTrigger {

    /**
     * One timer thread is shared by all timer triggers and created on first use. It is a daemon
     * thread, so it does not keep the JVM alive.
     */
    private static Timer timer;

    public TimerTrigger(XMLElement triggerElement) throws IOException {
        super(triggerElement);
        long millis = TriggerManager.getTimeMillis(triggerElement.getIntAttribute("time", 0), triggerElement.getStringAttribute("unit", "s"));
        TimerTask task = new TimerTask() {
            public void run() {
                fire();
            }
        };
        if (triggerElement.getBooleanAttribute("recurring", false)) {
            // The first run comes after millis, then every millis. Timer rejects a period of 0 or
            // less, so a recurring trigger needs a time above 0.
            getTimer().schedule(task, millis, millis);
        } else {
            getTimer().schedule(task, millis);
        }
    }

    private static synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer("_zendeno_trigger_timer", true);
        }
        return timer;
    }
}
