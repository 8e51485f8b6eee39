/*
 * Routes recorded values to TrackingData objects by a string key: a payload description for
 * hotspots, or a control object's id or descriptor turned into text with String.valueOf. add files
 * a tracking under each of its descriptions together with that description's position, and record
 * looks up the key and adds a count, time or throughput at that position. All shared methods are
 * synchronized on the instance, so adding, removing and recording can run on different threads.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.PrimaryProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.ProbeValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the tracking data for a recorded hotspot or control object by its description or id.
 */
public class Trackers {

    /**
     * Key to every tracking that lists it, each paired with the key's position in that tracking's
     * descriptions.
     */
    private final Map<String, List<Target>> targets = new HashMap<String, List<Target>>();

    public synchronized void add(String[] descriptions, TrackingData trackingData) {
        for (int i = 0; i < descriptions.length; i++) {
            List<Target> list = targets.get(descriptions[i]);
            if (list == null) {
                list = new ArrayList<Target>();
                targets.put(descriptions[i], list);
            }
            // The index i is the position in the descriptions array, which TrackingData uses as
            // the slot in its current values.
            list.add(new Target(trackingData, i));
        }
    }

    /**
     * Matches by identity, not equals. The list is walked backwards so that removing an entry does
     * not skip the next one.
     */
    public synchronized void remove(String[] descriptions, TrackingData trackingData) {
        for (String description : descriptions) {
            List<Target> list = targets.get(description);
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).trackingData == trackingData) {
                        list.remove(i);
                    }
                }
                // Empty lists are dropped so that the isEmpty shortcut in record applies once
                // nothing is tracked.
                if (list.isEmpty()) {
                    targets.remove(description);
                }
            }
        }
    }

    public synchronized void clear() {
        targets.clear();
    }

    /**
     * Adds the value that fits each tracking's value type: count, times or throughput.
     */
    protected synchronized void record(String key, long count, long time, long throughput) {
        if (targets.isEmpty()) {
            return;
        }
        List<Target> list = targets.get(key);
        if (list != null) {
            for (Target target : list) {
                ProbeValueType valueType = target.trackingData.getTrackingInfo().getValueType();
                // Example: a TIMES tracking gets time, a THROUGHPUT tracking gets throughput, and
                // any other value type gets count.
                long value = valueType == ProbeValueType.TIMES ? time : valueType == ProbeValueType.THROUGHPUT ? throughput : count;
                target.trackingData.add(target.index, value);
            }
        }
    }

    private static class Target {
        final TrackingData trackingData;
        final int index;

        Target(TrackingData trackingData, int index) {
            this.trackingData = trackingData;
            this.index = index;
        }
    }

    /**
     * Hotspots are found by their payload description.
     */
    public static class HotspotTracker extends Trackers {
        public void record(BasePayloadInfo payload) {
            // Hotspots pass 0 as throughput, so a THROUGHPUT tracking of a hotspot only ever adds
            // 0.
            record(payload.getDescription(), payload.getCount(), payload.getTime(4), 0);
        }
    }

    /**
     * Control objects are found by their id.
     */
    public static class IdTracker extends Trackers {
        public void record(ControlObject controlObject, int customType, PrimaryProbeEvent event) {
            // Each event counts as 1, with its duration and throughput as the other two values.
            record(String.valueOf(controlObject.getId()), 1, event.getDuration(), event.getThroughput());
        }
    }

    /**
     * Control objects are found by their description.
     */
    public static class DescriptionTracker extends Trackers {
        public void record(ControlObject controlObject, int customType, PrimaryProbeEvent event) {
            record(String.valueOf(controlObject.getDescriptor()), 1, event.getDuration(), event.getThroughput());
        }
    }
}
