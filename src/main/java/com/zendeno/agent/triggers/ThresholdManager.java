package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the threshold triggers, which the sampler checks once a second against the heap usage
 * and the CPU load.
 */
public class ThresholdManager {

    /**
     * Copy-on-write, so the sampler's check can iterate without locking while triggers are being
     * created.
     */
    private static final List<ThresholdTrigger> triggers = new CopyOnWriteArrayList<ThresholdTrigger>();

    public static void clearTriggers() {
        triggers.clear();
    }

    /**
     * "heapUsageThreshold" and "cpuLoadThreshold" elements give threshold triggers; any other
     * element gives null.
     */
    public static RuntimeTrigger createTrigger(XMLElement triggerElement) throws IOException {
        String name = triggerElement.getName();
        ThresholdTrigger trigger;
        if (name.equals("heapUsageThreshold")) {
            trigger = new ThresholdTrigger(triggerElement, true);
        } else if (name.equals("cpuLoadThreshold")) {
            trigger = new ThresholdTrigger(triggerElement, false);
        } else {
            // Null tells the caller the element is not a threshold trigger; nothing is registered.
            return null;
        }
        triggers.add(trigger);
        return trigger;
    }

    /**
     * Values are percentages; a negative value means unknown and is not checked.
     */
    public static void check(int heapUsagePercent, int cpuPercent) {
        long now = System.currentTimeMillis();
        for (ThresholdTrigger trigger : triggers) {
            // Each trigger sees only its own measure: heap triggers get the heap value, the others
            // get the CPU value.
            trigger.check(trigger.heap ? heapUsagePercent : cpuPercent, now);
        }
    }

    /**
     * Fires when the value has stayed at or above "threshold" percent for "time" units ("unit",
     * seconds if absent; 0 by default). It fires once for each such period and again only after the
     * value has dropped below the threshold.
     */
    static class ThresholdTrigger extends RuntimeTrigger {
        private final boolean heap;
        private final int threshold;
        private final long duration;
        private long aboveSince = -1;
        private boolean fired;

        ThresholdTrigger(XMLElement triggerElement, boolean heap) throws IOException {
            super(triggerElement);
            this.heap = heap;
            // With the default of 100, a trigger fires only while usage is at 100 percent.
            threshold = triggerElement.getIntAttribute("threshold", 100);
            duration = TriggerManager.getTimeMillis(triggerElement.getIntAttribute("time", 0), triggerElement.getStringAttribute("unit", "s"));
        }

        /**
         * Synchronized because aboveSince and fired are read and written together.
         */
        synchronized void check(int value, long now) {
            // An unknown value leaves the state alone, so it neither resets nor extends the period
            // above the threshold.
            if (value < 0) {
                return;
            }
            // Dropping below the threshold resets the state, so the next period above it can fire
            // again.
            if (value < threshold) {
                aboveSince = -1;
                fired = false;
                return;
            }
            if (aboveSince < 0) {
                aboveSince = now;
            }
            // Example: with duration 5000 and the value first at or above the threshold at
            // now=1000, the trigger fires at the first check with now >= 6000. With duration 0 it
            // fires on the first check at or above the threshold.
            if (!fired && now - aboveSince >= duration) {
                fired = true;
                fire();
            }
        }
    }
}
