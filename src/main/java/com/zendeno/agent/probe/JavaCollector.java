/*
 * Holds the registry of probe contexts by name, together with shared call-tree and payload
 * buffers. The registry is copy-on-write: each change builds a new HashMap and then replaces both
 * the volatile map and the volatile allContexts array built from it. Readers therefore iterate a
 * snapshot without locking. Contexts with the same name replace each other, and the last one added
 * wins.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.structures.CallTree;
import com.zendeno.agent.util.collections.stats.CallTreeStore;
import com.zendeno.agent.util.collections.stats.IntList;
import com.zendeno.agent.util.collections.stats.ProbeCallTreeStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class JavaCollector {

    private volatile Map<String, ProbeContext2> nameToProbeContext = new HashMap<String, ProbeContext2>();
    /**
     * Array view of the map values, rebuilt on every map change; its order follows the HashMap
     * iteration.
     */
    public volatile ProbeContext2[] allContexts = new ProbeContext2[0];

    public Map<Integer, CallTree> getCallTreePayloadMap() {
        return callTreePayloadMap;
    }

    public void initProbes(Collection<ProbeContext2> probeContexts) {
        // An empty collection yields an empty map and an empty allContexts array.
        Map<String, ProbeContext2> nameToProbeContext = new HashMap<String, ProbeContext2>();
        for (ProbeContext2 probeContext : probeContexts) {
            nameToProbeContext.put(probeContext.getName(), probeContext);
        }
        setMap(nameToProbeContext);
    }

    private void setMap(Map<String, ProbeContext2> nameToProbeContext) {
        this.nameToProbeContext = nameToProbeContext;
        allContexts = this.nameToProbeContext.values().toArray(new ProbeContext2[this.nameToProbeContext.size()]);
    }

    public Map<Integer, CallTree> callTreePayloadMap;
    public PayloadCollector payloadMerger = new PayloadCollector();
    public CallTreeStore transmittedProbeCallTrees = new ProbeCallTreeStore();
    public final IntList telemetryTimes = new IntList();
    public ByteArrayOutputStream bos = new ByteArrayOutputStream();
    public DataOutputStream dos = new DataOutputStream(bos);

    public String tempFileName;

    public void addProbeContext(ProbeContext2 probeContext) {
        // Copies the current map instead of editing it in place, so threads already reading the
        // old map or array are not affected.
        Map<String, ProbeContext2> map = new HashMap<String, ProbeContext2>(nameToProbeContext);
        map.put(probeContext.getName(), probeContext);
        setMap(map);
    }

    public ProbeContext2 getProbeContext(String name) {
        return nameToProbeContext.get(name);
    }

    public volatile boolean interceptorMapComplete;

    public JavaCollector(Map<Integer, CallTree> callTreePayloadMap, boolean interceptorMapComplete) {
        this.callTreePayloadMap = callTreePayloadMap;
        this.interceptorMapComplete = interceptorMapComplete;
    }

    public void removeTriggerProbes() {
        // Clears the flag first, then keeps only contexts whose collector is not telemetry-only;
        // the rest are dropped from both the map and the array.
        this.interceptorMapComplete = false;
        Map<String, ProbeContext2> nameToProbeContext = new HashMap<String, ProbeContext2>();
        for (ProbeContext2 probeContext : allContexts) {
            if (!probeContext.getCollector().isTelemetryOnly()) {
                nameToProbeContext.put(probeContext.getName(), probeContext);
            }
        }
        setMap(nameToProbeContext);
    }
}
