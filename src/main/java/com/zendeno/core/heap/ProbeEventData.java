/*
 * Payload record for probe events that can be combined with merge, reduced with remove, and
 * bucketed by type.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.payload.PayloadData;
import com.zendeno.api.platform.structures.Payload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProbeEventData extends PayloadData implements Payload {
    public ProbeEventData() {
    }

    public ProbeEventData(int type_, Object payload_) {
        // A single event: time 0, count 1, function 0.
        this(type_, payload_, 0, 1, 0);
    }

    public ProbeEventData(int type_, Object payload_, long time_, int count_, int function_) {
        super(type_, payload_, time_, count_, function_);
    }

    public void merge(ProbeEventData p) {
        // Adds the other event's time and count; payload and type stay as they are.
        addTime(p, 1.0);
        count += p.getCount();
    }

    /**
     * The probe name's text for events read from a snapshot, otherwise the payload object's text.
     */
    @Override
    public String getDescription() {
        Object descriptor = getDescriptor();
        // A null descriptor yields the text "null".
        return descriptor instanceof ProbeName ? ((ProbeName) descriptor).getDescription() : String.valueOf(descriptor);
    }

    public void remove(ProbeEventData other) {
        substractTime(other);
        count -= other.getCount();
    }

    public static Map<Integer, List<ProbeEventData>> groupByType(List<ProbeEventData> type) {
        // Buckets keep input order and an empty list yields an empty map; the parameter holds the
        // events, not a type.
        Map<Integer, List<ProbeEventData>> map = new HashMap<Integer, List<ProbeEventData>>();
        for (Iterator<ProbeEventData> it = type.iterator(); it.hasNext(); ) {
            ProbeEventData data = it.next();
            Integer type2 = data.getType();
            List<ProbeEventData> probeEventLists = map.get(type2);
            if (probeEventLists == null) {
                probeEventLists = new LinkedList<ProbeEventData>();
                map.put(type2, probeEventLists);
            }
            probeEventLists.add(data);
        }
        return map;
    }
}
