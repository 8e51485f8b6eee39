/*
 * Collects probe data for a Java agent: it assigns ids to interception methods, keeps one shared
 * table of probe name descriptors, files payloads by call tree id with per-thread de-duplication,
 * and serializes metadata, telemetry, events and call-tree payloads into byte arrays or files.
 * Most state is static and shared across threads: callTreePayloadMap holds the call trees,
 * stringToDescriptors the names, and javaCollector the probe contexts and the telemetry times.
 * doSampling and the ControlSampler thread drive periodic flushing, while reset and
 * resetDifferentialDataTransfer clear the state. Saving a snapshot needs startSave, then
 * savePayloads, then finishSave, all sharing the saveOut stream.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeDebug;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.context.ProbeRecording;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.errors.ProbeWriteException;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.CallTree;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.MetaDataWrapper;
import com.zendeno.agent.probe.structures.PayloadOrigin;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerInterceptor;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.agent.util.XmlUtils;
import com.zendeno.agent.util.collections.stats.IntList;
import com.zendeno.agent.util.collections.primitive.LongIterator;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ProbeHandler {
    public static final boolean IS_32_BIT;
    private static final ConcurrentHashMap<Integer, CallTree> callTreePayloadMap;
    private static volatile ConcurrentHashMap<String, ProbeName> stringToDescriptors;
    public static volatile ConcurrentHashMap<String, ProbeName> tempNewDescriptors;
    private static final Object descriptorMonitor;
    private static int nextDescriptorIndex;
    private static final JavaCollector javaCollector;
    public static long resetTime;
    /**
     * Caches native method ids by signature so the native creator runs once per signature in the
     * usual case.
     */
    private static ConcurrentHashMap<String, Long> interceptionMethodNameToId;
    /**
     * Per-thread scratch payload that the recorder fills in getOrigin, initTimestamp and initTime,
     * so no payload is allocated per call.
     */
    public static ThreadLocal<BasePayloadInfo> tempPayloadTL;
    /**
     * Weak references to every thread's duplicate map, so reset can clear all of them while maps
     * that are no longer referenced can still be collected.
     */
    private static final LinkedList<WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>> duplicateMaps;
    /**
     * Each thread gets its own map from payload to the stored copy, so addCallTreePayload can find
     * an equal payload and merge into it.
     */
    private static ThreadLocal<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>> duplicateMapsTL;
    /**
     * -1 means sampling has not started; doSampling sets it on its first call and it is the base
     * for the 10 ms telemetry times.
     */
    public static long startTime = -1;
    private static int eventCap;
    public static int payloadCap;
    private static ControlSampler controlObjectSampler;
    private static DataOutputStream saveOut;
    private static Set<ProbeName> usedSaveDescriptors;

    /**
     * A null signature is filed under "<null>", so it gets an id like any other string.
     */
    public static long getInterceptionMethodId(String methodSignature) {
        if (methodSignature == null)
            methodSignature = "<null>";
        // The lookup is lock-free; two threads may both create an id for a new signature, but
        // putIfAbsent keeps only the first and the loser returns the winner's id.
        Long id = interceptionMethodNameToId.get(methodSignature);
        if (id == null) {
            id = createInterceptionMethodId(methodSignature);
            Long oldId = interceptionMethodNameToId.putIfAbsent(methodSignature, id);
            if (oldId != null)
                id = oldId;
        }
        return id;
    }

    public static int getSnapshotId(byte[] snapshotFilePath, long id) {
        return getSnapshotId0(snapshotFilePath, id);
    }

    public static int getEventCap() {
        return eventCap;
    }

    /**
     * payloadCap only affects CallTree objects created later in addCallTreePayload, while eventCap
     * is pushed at once into each context's recorder.
     */
    private static void setProbeCaps(int newEventCap, int newPayloadCap) {
        payloadCap = newPayloadCap;
        eventCap = newEventCap;
        JavaCollector javaCollector = getJavaCollector();
        ProbeContext2[] contexts = javaCollector.allContexts;
        for (ProbeContext2 context : contexts)
            context.getCollector().setEventCap(eventCap);
    }

    /**
     * Rebuilds the descriptor table so that it holds only the names still referenced by stored
     * call-tree payloads, which drops names whose payloads are gone.
     */
    public static void consolidateDescriptors() {
        try {
            ConcurrentHashMap<String, ProbeName> newDescriptors = new ConcurrentHashMap<String, ProbeName>();
            // Publishing the new map first lets addCallTreePayload copy the descriptors of
            // payloads arriving during the rebuild into it, so they are not lost when the table is
            // swapped.
            tempNewDescriptors = newDescriptors;
            Collection<CallTree> payloads = callTreePayloadMap.values();
            for (CallTree tree : payloads)
                if (tree != null) {
                    BasePayloadInfo[] payloadInfoArray = tree.payloads;
                    if (payloadInfoArray != null)
                        for (BasePayloadInfo ti : payloadInfoArray)
                            if (ti != null && ti.getDescriptor() != null && ti.getDescriptor().toString() != null)
                                newDescriptors.put(ti.getDescriptor().toString(), (ProbeName) ti.getDescriptor());
                }
            JavaCollector javaCollector = getJavaCollector();
            ProbeContext2[] contexts = javaCollector.allContexts;
            // Recorders are switched to the new map before stringToDescriptors is replaced, and
            // told to drop their own descriptors only after the swap.
            for (ProbeContext2 context : contexts) {
                ProbeRecorder ti = context.getCollector();
                ti.setDescriptors(newDescriptors);
            }
            stringToDescriptors = newDescriptors;
            tempNewDescriptors = null;
            contexts = javaCollector.allContexts;
            for (ProbeContext2 context : contexts) {
                ProbeRecorder ti = context.getCollector();
                ti.clearDescriptors();
            }
        } catch (Throwable ignored) {
            tempNewDescriptors = null;
        }
    }

    /**
     * Returns a ProbeName unchanged; anything else is looked up by its toString, with null or a
     * null string filed under "<null>".
     */
    public static ProbeName getZendeNoDescriptor(Object nameDescriptor) {
        if (nameDescriptor instanceof ProbeName)
            return (ProbeName) nameDescriptor;
        String nameString;
        if (nameDescriptor == null) {
            nameString = "<null>";
        } else {
            nameString = nameDescriptor.toString();
            if (nameString == null)
                nameString = "<null>";
        }
        // Fast path without locking; the second lookup under descriptorMonitor stops two threads
        // from creating two descriptors for the same name.
        ProbeName d = stringToDescriptors.get(nameString);
        if (d != null)
            return d;
        synchronized (descriptorMonitor) {
            d = stringToDescriptors.get(nameString);
            if (d != null)
                return d;
            // Indices start at 1 after static init or resetDifferentialDataTransfer, so the first
            // new name gets 1 and the next 2; consolidateDescriptors does not restart the count.
            int index = nextDescriptorIndex++;
            d = new ProbeName(index, nameString);
            stringToDescriptors.put(nameString, d);
        }
        return d;
    }

    /**
     * Lets the context's recorder process the payload through removePayload and hands back the
     * same object for chaining.
     */
    public static BasePayloadInfo fillTiming(ProbeContext2 context, BasePayloadInfo ti) {
        context.getRecorder().removePayload(ti);
        return ti;
    }

    /**
     * Same as fillTiming but goes through the recorder's updatePayload.
     */
    public static BasePayloadInfo fillTimingAndId(ProbeContext2 context, BasePayloadInfo ti) {
        context.getRecorder().updatePayload(ti);
        return ti;
    }

    /**
     * Clears, without removing, every stored payload whose type equals the given id, across all
     * call trees.
     */
    public static void clearPayload(int contextId) {
        Collection<CallTree> payloads = callTreePayloadMap.values();
        for (CallTree tree : payloads)
            if (tree != null) {
                BasePayloadInfo[] payloadInfoArray = tree.payloads;
                if (payloadInfoArray != null)
                    for (BasePayloadInfo ti : payloadInfoArray)
                        if (ti != null && ti.getType() == contextId)
                            ti.clear();
            }
    }

    /**
     * A call tree id of 0 means the payload belongs to no call tree, so nothing is stored.
     */
    public static void addCallTreePayload(BasePayloadInfo ti) {
        if (ti.getCallTreeId() == 0)
            return;
        try {
            ConcurrentHashMap<String, ProbeName> newDescriptors = tempNewDescriptors;
            if (newDescriptors != null)
                ti.addAllDescriptors(newDescriptors);
            ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> duplicateMap = duplicateMapsTL.get();
            // An equal payload already stored by this thread absorbs the new one through merge, so
            // repeated payloads grow one entry instead of filling the tree.
            BasePayloadInfo tiCopy = duplicateMap.get(ti);
            if (tiCopy != null) {
                tiCopy.merge(ti);
                return;
            }
            // A clone is stored, not the caller's object, so later changes to the caller's payload
            // do not alter the stored entry.
            tiCopy = (BasePayloadInfo) ti.clone();
            duplicateMap.put(tiCopy, tiCopy);
            Integer key = tiCopy.getCallTreeId();
            CallTree payload = callTreePayloadMap.get(key);
            // The first payload for an id creates the tree with the current payloadCap; later ones
            // are added to it.
            if (payload == null) {
                payload = new CallTree(tiCopy, payloadCap, duplicateMap);
                callTreePayloadMap.put(key, payload);
            } else {
                payload.add(tiCopy, duplicateMap);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fills this thread's scratch payload through the recorder and wraps it in a PayloadOrigin.
     */
    public static PayloadOrigin getOrigin(ProbeContext2 context) {
        BasePayloadInfo ti = tempPayloadTL.get();
        fillTimingAndId(context, ti);
        return new PayloadOrigin(ti);
    }

    /**
     * A null payload is returned as is, without touching the scratch payload.
     */
    public static BasePayloadInfo initTimestamp(ProbeContext2 context, BasePayloadInfo payload) {
        if (payload != null) {
            BasePayloadInfo ti = tempPayloadTL.get();
            fillTiming(context, ti);
            payload.initTimestamp(ti);
        }
        return payload;
    }

    public static BasePayloadInfo initTime(ProbeContext2 context, BasePayloadInfo payload) {
        if (payload != null) {
            BasePayloadInfo ti = tempPayloadTL.get();
            fillTiming(context, ti);
            payload.initTime(ti);
        }
        return payload;
    }

    /**
     * container1 and name1 must not be null, since equals is called on them.
     */
    public static boolean isTargetMethod(String container1, String name1, String container2, String name2) {
        return (container1.equals(container2) && name1.equals(name2));
    }

    /**
     * Clears call trees and the duplicate maps of all threads and records the agent counter as the
     * reset time.
     */
    public static void reset() {
        synchronized (duplicateMaps) {
            for (Iterator<WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>> it = duplicateMaps.iterator(); it.hasNext(); ) {
                WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>> weakReference = it.next();
                // A cleared reference means the map was collected, so its list entry is dropped.
                ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> map = weakReference.get();
                if (map == null) {
                    it.remove();
                    continue;
                }
                map.clear();
            }
        }
        callTreePayloadMap.clear();
        resetTime = Agent.getCounter();
    }

    /**
     * A fuller reset: besides reset it clears transmitted call trees, telemetry times, triggers,
     * recorders and thread events, and restarts descriptor numbering.
     */
    static void resetDifferentialDataTransfer(ZendeNoThreadManager[] threadManagers) {
        reset();
        JavaCollector collector = getJavaCollector();
        collector.transmittedProbeCallTrees.clear();
        // Holding the telemetryTimes lock keeps doSampling and the save and telemetry writers from
        // running in the middle of the reset.
        synchronized (collector.telemetryTimes) {
            TriggerInterceptor.getInstance().reset();
            collector.telemetryTimes.clear();
            ProbeContext2[] contexts = collector.allContexts;
            for (ProbeContext2 context : contexts)
                context.getCollector().reset();
            // Setting -1 makes the next doSampling restart the clock and sends the ControlSampler
            // back to its slow cleanup mode.
            startTime = -1;
            if (threadManagers != null)
                for (ZendeNoThreadManager threadManager : threadManagers)
                    threadManager.resetEvents();
            if (Agent.isJvmti11()) {
                collector.removeTriggerProbes();
                ProbeRegistry.reset();
            }
        }
        stringToDescriptors = new ConcurrentHashMap<String, ProbeName>();
        nextDescriptorIndex = 1;
    }

    public static JavaCollector getJavaCollector() {
        return javaCollector;
    }

    /**
     * oldIds and newIds are parallel arrays; newIds must be at least as long as oldIds.
     */
    static void movePayloads(int[] oldIds, int[] newIds, boolean sticky) {
        JavaCollector collector = getJavaCollector();
        boolean anyCallTreeRemap = false;
        for (ProbeContext2 context : collector.allContexts) {
            if (context.isRecording()) {
                ProbeRecorder rec = context.getCollector();
                rec.remapCallTreeIds(oldIds, newIds, sticky);
                // Call-tree payloads are moved only if at least one recording context has call
                // trees enabled; recorder ids are remapped in every recording context either way.
                anyCallTreeRemap |= rec.isCallTreeEnabled();
            }
        }
        if (anyCallTreeRemap) {
            Map<BasePayloadInfo, BasePayloadInfo> duplicateMap = duplicateMapsTL.get();
            for (int i = 0; i < oldIds.length; i++) {
                int oldId = oldIds[i];
                int newId = newIds[i];
                movePayload(oldId, newId, sticky, duplicateMap);
            }
        }
    }

    /**
     * Re-files the call tree stored under oldId under newId, leaving nothing under oldId.
     */
    private static void movePayload(int oldId, int newId, boolean sticky, Map<BasePayloadInfo, BasePayloadInfo> duplicateMap) {
        CallTree payload = callTreePayloadMap.remove(oldId);
        if (payload != null) {
            // Sticky mode merges into whatever is or will be stored under newId: entries below
            // size go through addCallTreePayload, later entries are appended to the tree for
            // newId.
            if (sticky) {
                BasePayloadInfo[] payloadInfoArray = payload.payloads;
                if (payloadInfoArray != null) {
                    int i;
                    for (i = 0; i < payloadInfoArray.length && i < payload.size; i++) {
                        BasePayloadInfo ti = payloadInfoArray[i];
                        if (ti != null) {
                            // The stored entry is removed from the duplicate map before its id
                            // changes; otherwise addCallTreePayload could find the entry itself
                            // and merge it into itself instead of filing a copy under newId.
                            duplicateMap.remove(ti);
                            ti.setCallTreeId(newId);
                            addCallTreePayload(ti);
                        }
                    }
                    // With size 3 and an array of length 5, entries 0 to 2 were re-added above and
                    // entries 3 and 4 are appended here; if no tree exists for newId they are
                    // dropped.
                    for (i = payload.size; i < payloadInfoArray.length; i++) {
                        BasePayloadInfo ti = payloadInfoArray[i];
                        if (ti != null) {
                            duplicateMap.remove(ti);
                            ti.setCallTreeId(newId);
                            CallTree newPayload = callTreePayloadMap.get(newId);
                            if (newPayload != null)
                                newPayload.append(ti);
                        }
                    }
                }
            } else {
                // Non-sticky mode relabels each entry and moves the whole tree object, replacing
                // any tree already filed under newId.
                BasePayloadInfo[] payloadInfoArray = payload.payloads;
                if (payloadInfoArray != null) {
                    for (BasePayloadInfo ti : payloadInfoArray) {
                        if (ti != null) {
                            duplicateMap.remove(ti);
                            ti.setCallTreeId(newId);
                        }
                    }
                }
                callTreePayloadMap.put(newId, payload);
            }
        }
    }

    /**
     * Writes the interceptor-map-complete flag first, unless only telemetry is wanted, then the
     * context records; a null collector gives false and an empty list, and any error returns null.
     */
    public static byte[] getMetaData(JavaCollector allProbeInfo, boolean onlyTelemetries) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            if (!onlyTelemetries)
                dos.writeBoolean((allProbeInfo == null) ? false : allProbeInfo.interceptorMapComplete);
            ProbeContext2[] contexts = (allProbeInfo == null) ? null : allProbeInfo.allContexts;
            writeMetaData(contexts, dos);
            return bos.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each unsuppressed context is one record: true, name, payload size, then a presence flag and
     * its metadata; a final false ends the list.
     */
    public static void writeMetaData(ProbeContext2[] contexts, DataOutputStream dos) throws IOException {
        if (contexts != null)
            for (ProbeContext2 context : contexts) {
                if (context.isSuppressed())
                    continue;
                dos.writeBoolean(true);
                dos.writeUTF(context.getName());
                dos.writeInt(context.getPayloadSize());
                MetaDataImpl metaData = context.getMetaData();
                if (metaData == null) {
                    dos.writeBoolean(false);
                } else {
                    dos.writeBoolean(true);
                    metaData.write(dos);
                }
            }
        dos.writeBoolean(false);
    }

    /**
     * Version below 30 uses a count-prefixed list of id and quantity pairs after three fixed JDBC,
     * JMS and JNDI contexts; later versions read the flagged records of writeMetaData.
     */
    static void putMetaData(JavaCollector newCollector, byte[] buffer, int version) {
        List<ProbeContext2> contexts = new ArrayList<ProbeContext2>();
        try {
            // The buffer must begin directly with the records, since no leading complete flag is
            // read here.
            DataInput dis = new DataInputStream(new ByteArrayInputStream(buffer));
            if (version < 30) {
                contexts.add(new ProbeContext2("builtin.JdbcProbe", ProbeRecording.class, new MetaDataWrapper(ProbeMetaData.create("JDBC").payload(true)), -1));
                contexts.add(new ProbeContext2("builtin.JmsProbe", ProbeRecording.class, new MetaDataWrapper(ProbeMetaData.create("JMS").payload(true)), -2));
                contexts.add(new ProbeContext2("builtin.JndiProbe", ProbeRecording.class, new MetaDataWrapper(ProbeMetaData.create("JNDI").payload(true)), -3));
                int length = dis.readInt();
                for (int i = 0; i < length; i++) {
                    int registeredId = dis.readInt();
                    String quantity = dis.readUTF();
                    ProbeMetaData metaData = ProbeMetaData.create(quantity).payload(true);
                    // Old-format contexts are named "probe" followed by their registered id.
                    contexts.add(new ProbeContext2("probe" + registeredId, ProbeRecording.class, new MetaDataWrapper(metaData), registeredId));
                }
            } else {
                while (dis.readBoolean()) {
                    String name = dis.readUTF();
                    int payloadSize = dis.readInt();
                    MetaDataImpl metaData = null;
                    if (dis.readBoolean()) {
                        metaData = new MetaDataImpl();
                        metaData.read(dis, name, version);
                    }
                    contexts.add(new ProbeContext2(name, ProbeRecording.class, new MetaDataWrapper(metaData), payloadSize));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        newCollector.initProbes(contexts);
    }

    /**
     * Marks every descriptor as not yet sent, so getBytes writes each of them again on its next
     * call.
     */
    public static void resetDescriptorTransfer() {
        try {
            for (ProbeName d : stringToDescriptors.values())
                d.setEnabled(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Command 87 carries a probe name and two flags for call-tree and payload recording; command
     * 90 carries a name, a call-tree flag and tracking info; any other id is only reported.
     */
    static void setProbeRecording(int commandId, byte[] buffer) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
            if (commandId == 87) {
                String name = dis.readUTF();
                boolean recordCalltrees = dis.readBoolean();
                boolean recordPayloads = dis.readBoolean();
                Agent.setProbeRecording(name, recordCalltrees, recordPayloads, false);
            } else if (commandId == 90) {
                String catchName = dis.readUTF();
                boolean callTreeEnabled = dis.readBoolean();
                TrackingInfo trackingInfo = new TrackingInfo();
                trackingInfo.read(dis, Integer.MAX_VALUE);
                Agent.setProbeTracking(catchName, trackingInfo, callTreeEnabled, false);
            } else {
                System.err.println("ZendeNo> unknown probe command " + commandId);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Lists each unsuppressed, active context's name and recording flags, ended by false.
     */
    static byte[] getProbeRecording() {
        try {
            JavaCollector collector = getJavaCollector();
            // The collector's shared buffer is reset first; toByteArray returns a copy, so the
            // result stays valid when the buffer is reused.
            collector.bos.reset();
            DataOutputStream dos = collector.dos;
            ProbeContext2[] contexts = getJavaCollector().allContexts;
            for (ProbeContext2 context : contexts) {
                if (context.isSuppressed())
                    continue;
                ProbeRecorder pc = context.getCollector();
                if (!pc.isActive())
                    continue;
                dos.writeBoolean(true);
                dos.writeUTF(context.getName());
                pc.writeFlags(dos);
            }
            dos.writeBoolean(false);
            return collector.bos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * The temp file name is decoded once and cached on the collector, so later calls ignore
     * tempFileContent and overwrite the same file.
     */
    static boolean getTelemetryData(JavaCollector collector, byte[] tempFileContent) {
        try {
            if (collector.tempFileName == null) {
                collector.tempFileName = FileContentReader.readString(tempFileContent);
                XmlUtils.initTempFile(new File(collector.tempFileName));
            }
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(collector.tempFileName)));
            IntList telemetryTimes = collector.telemetryTimes;
            // The telemetry times and the trackers are written under one lock, so doSampling
            // cannot add a time between the two parts.
            synchronized (telemetryTimes) {
                // Layout: time count, the times, then per context with data a true flag, its name
                // and its trackers, ended by false.
                dos.writeInt(telemetryTimes.size());
                for (int i = 0; i < telemetryTimes.size(); i++)
                    dos.writeInt(telemetryTimes.get(i));
                ProbeContext2[] contexts = collector.allContexts;
                for (ProbeContext2 context : contexts) {
                    if (context.isSuppressed())
                        continue;
                    if (!context.getCollector().hasData())
                        continue;
                    dos.writeBoolean(true);
                    dos.writeUTF(context.getName());
                    context.getCollector().writeTrackers(dos, true);
                }
                dos.writeBoolean(false);
            }
            dos.close();
        } catch (Throwable t) {
            t.printStackTrace();
            // False signals that the file could not be written in full.
            return false;
        }
        return true;
    }

    /**
     * Writes one context's event state to the temp file and returns two arrays, the sample counts
     * at index 0 and the sample sums at index 1, or null if the context is unknown or writing
     * fails.
     */
    static Object[] getEventData(JavaCollector allProbeInfo, String contextName, byte[] tempFileContent, ZendeNoThreadManager[] threadManagers) {
        try {
            if (allProbeInfo.tempFileName == null) {
                allProbeInfo.tempFileName = FileContentReader.readString(tempFileContent);
                XmlUtils.initTempFile(new File(allProbeInfo.tempFileName));
            }
            Object[] result = new Object[2];
            ProbeContext2 context = allProbeInfo.getProbeContext(contextName);
            if (context == null)
                return null;
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(allProbeInfo.tempFileName)));
            // The sink is given the set of call trees already transmitted.
            ProbeRecorder.SampleSink samples = new ProbeRecorder.SampleSink(allProbeInfo.transmittedProbeCallTrees);
            Set<ProbeName> usedDescriptors = new HashSet<ProbeName>();
            ProbeRecorder cdct = context.getCollector();
            cdct.writeState(dos, new byte[8], samples, true, usedDescriptors, threadManagers);
            // Descriptors used by this state follow it in the file and are marked as sent, so
            // getBytes will not send them again.
            for (ProbeName d : usedDescriptors) {
                dos.writeBoolean(true);
                d.write(dos);
                d.setEnabled(true);
            }
            dos.writeBoolean(false);
            dos.close();
            result[0] = samples.getCounts().toArray();
            // The sums are copied into a plain long array of the same size.
            long[] sums = new long[samples.getSums().size()];
            int j = 0;
            LongIterator it = samples.getSums().iterator();
            while (it.hasNext())
                sums[j++] = it.next();
            result[1] = sums;
            return result;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Collects the call-tree payloads for the given ids, writes them after a reset of the shared
     * buffer, and appends descriptors not sent before.
     */
    static byte[] getBytes(JavaCollector allProbeInfo, int[] idArray) {
        try {
            Collection<BasePayloadInfo> collection = allProbeInfo.payloadMerger.collectPayloads(allProbeInfo.callTreePayloadMap, idArray);
            // The collection is gathered before the buffer is reset.
            allProbeInfo.bos.reset();
            Set<ProbeName> usedDescriptors = new HashSet<ProbeName>();
            writeCalltreePayloads(allProbeInfo, collection, usedDescriptors);
            allProbeInfo.payloadMerger.clear();
            allProbeInfo.dos.writeBoolean(false);
            // The second pass requests the same call trees with negated ids
            for (int i = 0; i < idArray.length; i++)
                idArray[i] = -idArray[i];
            collection = allProbeInfo.payloadMerger.collectPayloads(allProbeInfo.callTreePayloadMap, idArray);
            writeCalltreePayloads(allProbeInfo, collection, usedDescriptors);
            allProbeInfo.payloadMerger.clear();
            allProbeInfo.dos.writeBoolean(false);
            // Only descriptors not yet marked as sent are written, and each is marked, so every
            // name goes out once until resetDescriptorTransfer clears the marks.
            for (ProbeName d : usedDescriptors) {
                if (!d.isEnabled()) {
                    allProbeInfo.dos.writeBoolean(true);
                    d.write(allProbeInfo.dos);
                    d.setEnabled(true);
                }
            }
            allProbeInfo.dos.writeBoolean(false);
            return allProbeInfo.bos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Payloads with a zero count are skipped, and so are their descriptors.
     */
    private static void writeCalltreePayloads(JavaCollector javaCollector, Collection<BasePayloadInfo> callTreePayloads, Set<ProbeName> descriptors) throws IOException {
        for (BasePayloadInfo taggedInstance : callTreePayloads) {
            if (taggedInstance.getCount() > 0) {
                javaCollector.dos.writeBoolean(true);
                taggedInstance.write(javaCollector.dos);
                if (taggedInstance.getDescriptor() != null)
                    descriptors.add((ProbeName) taggedInstance.getDescriptor());
            }
        }
    }

    /**
     * Writes the telemetry times and then one record per unsuppressed context, ended by false, all
     * under the telemetryTimes lock.
     */
    private static void saveProbeData(DataOutputStream dos, Set<ProbeName> usedDescriptors, ZendeNoThreadManager[] threadManagers) throws IOException {
        IntList telemetryTimes = javaCollector.telemetryTimes;
        synchronized (telemetryTimes) {
            dos.writeInt(telemetryTimes.size());
            for (int i = 0; i < telemetryTimes.size(); i++)
                dos.writeInt(telemetryTimes.get(i));
            // One eight-byte scratch array is shared by all contexts' writeState calls.
            byte[] temp = new byte[8];
            ProbeContext2[] contexts = getJavaCollector().allContexts;
            for (ProbeContext2 context : contexts) {
                writeProbeData(dos, usedDescriptors, temp, context, threadManagers);
            }
            dos.writeBoolean(false);
        }
    }

    /**
     * Order inside a record is state, heap tags, trackers, then payloads; a reader must follow the
     * same order.
     */
    private static void writeProbeData(DataOutputStream dos, Set<ProbeName> usedDescriptors, byte[] temp, ProbeContext2 context, ZendeNoThreadManager[] threadManagers) throws IOException {
        if (context.isSuppressed())
            return;
        dos.writeBoolean(true);
        dos.writeUTF(context.getName());
        ProbeRecorder pc = context.getCollector();
        pc.writeState(dos, temp, null, false, usedDescriptors, threadManagers);
        pc.writeHeapTags(dos);
        pc.writeTrackers(dos, false);
        pc.savePayloads(dos);
    }

    /**
     * Returns true only if a save stream was open and closed without error, since a failed close
     * clears saveOut first through handleSaveFailure.
     */
    static boolean finishSave() {
        if (saveOut != null)
            try {
                saveOut.close();
            } catch (Throwable t) {
                handleSaveFailure(t);
            }
        boolean saved = (saveOut != null);
        saveOut = null;
        usedSaveDescriptors = null;
        return saved;
    }

    /**
     * Does nothing unless startSave opened a stream.
     */
    static void savePayloads() {
        if (saveOut != null)
            try {
                Collection<CallTree> payloads = callTreePayloadMap.values();
                for (CallTree tree : payloads)
                    if (tree != null) {
                        BasePayloadInfo[] payloadInfoArray = tree.payloads;
                        if (payloadInfoArray != null) {
                            for (BasePayloadInfo ti : payloadInfoArray) {
                                // Payloads with a zero count are not saved.
                                if (ti != null && ti.getCount() > 0) {
                                    saveOut.writeBoolean(true);
                                    ti.save(saveOut, false);
                                }
                            }
                        }
                    }
                saveOut.writeBoolean(false);
                // Every current descriptor is written, and removing it from the used set stops the
                // second loop from writing it twice.
                for (ProbeName d : stringToDescriptors.values()) {
                    saveOut.writeBoolean(true);
                    d.write(saveOut);
                    usedSaveDescriptors.remove(d);
                }
                // Descriptors used by the probe data but no longer in the current table are
                // written here.
                for (ProbeName d : usedSaveDescriptors) {
                    saveOut.writeBoolean(true);
                    d.write(saveOut);
                }
                saveOut.writeBoolean(false);
            } catch (Throwable t) {
                handleSaveFailure(t);
            }
    }

    /**
     * Opens the snapshot file named by the decoded path and writes the probe data; savePayloads
     * and finishSave must follow.
     */
    static void startSave(byte[] snapshotFilePath, ZendeNoThreadManager[] threadManagers) {
        try {
            String firstPart = FileContentReader.readString(snapshotFilePath);
            saveOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(firstPart)));
            usedSaveDescriptors = new HashSet<ProbeName>();
            saveProbeData(saveOut, usedSaveDescriptors, threadManagers);
            Collection<CallTree> payloads = callTreePayloadMap.values();
            payloads.iterator();
        } catch (Throwable t) {
            handleSaveFailure(t);
        }
    }

    /**
     * Closes and forgets the save stream so later save steps do nothing; a close failure, or a
     * null stream, is ignored.
     */
    private static void handleSaveFailure(Throwable t) {
        t.printStackTrace();
        try {
            saveOut.close();
        } catch (Throwable ignored) {
        }
        saveOut = null;
        usedSaveDescriptors = null;
    }

    /**
     * Returns the recorder's tag for the identity hash code, or 0 for an unknown context.
     */
    static long getControlObjectTag(JavaCollector allProbeInfo, String contextName, int identityHashCode) {
        ProbeContext2 context = allProbeInfo.getProbeContext(contextName);
        if (context != null) {
            ProbeRecorder rec = context.getCollector();
            return rec.getTagForId(identityHashCode);
        }
        return 0L;
    }

    /**
     * The first call only records the start time and wakes the sampler so it switches to its fast
     * interval.
     */
    public static void doSampling() {
        IntList telemetryTimes = javaCollector.telemetryTimes;
        synchronized (telemetryTimes) {
            long currentTime = System.currentTimeMillis();
            if (startTime == -1) {
                startTime = currentTime;
                controlObjectSampler.interrupt();
            } else {
                // The group number is the index the next time entry will get.
                int currentGroup = telemetryTimes.size();
                boolean group = false;
                ProbeContext2[] contexts = getJavaCollector().allContexts;
                for (ProbeContext2 context : contexts) {
                    if (!context.isSuppressed())
                        group = (context.getCollector().setGroupAndFlush(currentGroup) || group);
                }
                // Telemetry times are stored in units of 10 ms since the start
                if (group)
                    telemetryTimes.add((int) ((currentTime - startTime) / 10L));
            }
        }
    }

    public static void updateProbeConfig(XMLElement descriptor, boolean reset) {
        try {
            // Missing attributes keep the current caps.
            setProbeCaps(descriptor.getIntAttribute("perThreadEventCap", getEventCap()), descriptor.getIntAttribute("payloadCap", payloadCap));
            XMLElement probeContainer = XmlUtils.getChild(descriptor, "probes");
            Vector<XMLElement> contexts = probeContainer.getChildren();
            for (XMLElement xmlProbe : contexts) {
                String name = xmlProbe.getStringAttribute("name");
                if (name == null)
                    continue;
                ProbeContext2 context = javaCollector.getProbeContext(name);
                if (context == null)
                    continue;
                String enabledString = xmlProbe.getStringAttribute("enabled");
                ProbeCallback enable = ProbeCallback.UNCHANGED;
                // An empty or missing enabled attribute leaves the probe's enabled state
                // unchanged; otherwise the text is parsed as a boolean.
                if (enabledString != null && enabledString.length() > 0)
                    enable = (Boolean.parseBoolean(enabledString)) ? ProbeCallback.ENABLED : ProbeCallback.DISABLED;
                XmlProbeBase xmlProbeBase = XmlUtils.findProbe(name);
                if (xmlProbeBase != null)
                    xmlProbeBase.readScriptConfig(xmlProbe);
                context.applyConfiguration(xmlProbeBase, enable, reset);
                // Call-tree annotation is off unless annotatePayloads is given as true.
                context.getCollector().setCallTreeEnabled(xmlProbe.getBooleanAttribute("annotatePayloads", false));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Runs even after a failed update, so auto-start recorders still start.
            ProbeContext2[] contexts = getJavaCollector().allContexts;
            for (ProbeContext2 context : contexts) {
                if (context.getCollector().isAutoStart())
                    context.getCollector().startRecording();
            }
            if (ProbeDebug.isDebugEnabled()) {
                controlObjectSampler.setContexts(contexts);
                // start would throw on a thread that has already run, so the isAlive check and the
                // empty catch cover that case; interrupt wakes the sampler so the new contexts
                // take effect at once.
                if (!controlObjectSampler.isAlive())
                    try {
                        controlObjectSampler.start();
                    } catch (Throwable throwable) {
                    }
                controlObjectSampler.interrupt();
            }
        }
    }

    public static void handleThrowable(Throwable t) {
        try {
            handleThrowable(t, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With firstCall true a ProbeWriteException is unwrapped and its cause rethrown; any other
     * throwable, or any call with firstCall false, is only logged.
     */
    public static void handleThrowable(Throwable t, boolean firstCall) throws Throwable {
        if (firstCall && t instanceof ProbeWriteException)
            throw t.getCause();
        try {
            ProbeDebug.logError(t);
        } catch (Throwable throwable) {
        }
    }

    static {
        // A missing property gives false.
        IS_32_BIT = "32".equals(System.getProperty("sun.arch.data.model"));
        callTreePayloadMap = new ConcurrentHashMap<Integer, CallTree>();
        stringToDescriptors = new ConcurrentHashMap<String, ProbeName>();
        tempNewDescriptors = null;
        descriptorMonitor = new Object();
        nextDescriptorIndex = 1;
        javaCollector = new JavaCollector(callTreePayloadMap, false);
        interceptionMethodNameToId = new ConcurrentHashMap<String, Long>();
        // Each thread gets a fresh BasePayloadInfo on first use.
        tempPayloadTL = new ThreadLocal<BasePayloadInfo>() {
            protected BasePayloadInfo createPayloadInfo() {
                return new BasePayloadInfo();
            }

            protected BasePayloadInfo initialValue() {
                return createPayloadInfo();
            }
        };
        duplicateMaps = new LinkedList<WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>>();
        duplicateMapsTL = (ThreadLocal<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>) new ThreadLocal() {
            // The lock guards the shared list, which reset iterates.
            protected ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> createDuplicateMap() {
                synchronized (duplicateMaps) {
                    ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> duplicateMap = new ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>();
                    duplicateMaps.add(new WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>(duplicateMap));
                    return duplicateMap;
                }
            }

            protected Object initialValue() {
                return createDuplicateMap();
            }
        };
        // Default caps: 5000 events per thread and 50 payloads per call tree.
        eventCap = 5000;
        payloadCap = 50;
        controlObjectSampler = new ControlSampler();
        saveOut = null;
        usedSaveDescriptors = null;
    }

    private static native int getSnapshotId0(byte[] paramArrayOfbyte, long paramLong);

    public static native CallSite getCallSite0(long paramLong, boolean paramBoolean);

    public static native void fillPayloadInfo0(long[] paramArrayOflong1, int paramInt1, boolean paramBoolean, long paramLong, int paramInt2, long[] paramArrayOflong2);

    public static native long enterInterceptionMethod0(long paramLong1, long paramLong2);

    public static native void exitInterceptionMethod0(long paramLong1, long paramLong2);

    private static native long createInterceptionMethodId(String paramString);

    /**
     * Daemon thread, so it does not keep the JVM alive; setContexts must be called before it
     * starts, as updateProbeConfig does.
     */
    private static final class ControlSampler extends Thread {
        private ProbeContext2[] contexts;

        private ControlSampler() {
            super("_zendeno_control_sampler");
            setDaemon(true);
        }

        public void setContexts(ProbeContext2[] contexts) {
            this.contexts = contexts;
        }

        public void run() {
            while (true) {
                try {
                    // Sleeps 100 ms while sampling runs and 1000 ms otherwise; an interrupt cuts
                    // the sleep short.
                    Thread.sleep((startTime != -1) ? 100L : 1000L);
                } catch (InterruptedException interruptedException) {
                }
                // startTime is read once so one pass uses a single value.
                long start = startTime;
                if (start > -1) {
                    // While sampling runs, each unsuppressed recorder flushes with the
                    // milliseconds elapsed since the start.
                    long timePassed = System.currentTimeMillis() - start;
                    for (ProbeContext2 context : this.contexts) {
                        if (context.isSuppressed())
                            continue;
                        ProbeRecorder rec = context.getCollector();
                        rec.flushTimes(timePassed);
                    }
                    continue;
                }
                // Before sampling starts, each unsuppressed recorder only expunges stale entries.
                for (ProbeContext2 context : this.contexts) {
                    if (context.isSuppressed())
                        continue;
                    ProbeRecorder rec = context.getCollector();
                    rec.expungeStale();
                }
            }
        }
    }

    /**
     * equals and hashCode use only the id, so two call sites with the same id match whatever their
     * method id, count or type.
     */
    public static class CallSite implements Serializable {
        private int id;
        private long methodId;
        private int executionCount;
        private int type;

        public CallSite() {
        }

        public CallSite(int id) {
            this.id = id;
            // A new call site counts one execution.
            this.executionCount = 1;
        }

        public CallSite(int id, long methodId) {
            this(id);
            // On little-endian platforms the method id is stored with its bytes reversed
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                if (IS_32_BIT) {
                    this.methodId = ProbeHandler.swap((int) methodId);
                } else {
                    this.methodId = ProbeHandler.swap(methodId);
                }
            } else {
                this.methodId = methodId;
            }
        }

        public CallSite(CallSite copy) {
            this.id = copy.id;
            this.methodId = copy.methodId;
            this.executionCount = copy.executionCount;
            this.type = copy.type;
        }

        public long getMethodId() {
            return this.methodId;
        }

        public void setMethodId(long methodId) {
            this.methodId = methodId;
        }

        public int getType() {
            return this.type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * -1 marks multiple execution and is never changed by increment or decrement.
         */
        public void incrementExecutionCount() {
            if (this.executionCount != -1)
                this.executionCount++;
        }

        /**
         * True only when the count reaches 0; from 1 one decrement gives 0 and true.
         */
        public boolean decrementExecutionCount() {
            if (this.executionCount != -1)
                this.executionCount--;
            return (this.executionCount == 0);
        }

        public void setMultipleExecution() {
            this.executionCount = -1;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Stores methodId as given, without the byte reversal the two-argument constructor does on
         * little-endian platforms.
         */
        public CallSite init(int id, long methodId) {
            this.id = id;
            this.methodId = methodId;
            return this;
        }

        /**
         * Id and method id are in base 36, so id 35 appears as "z".
         */
        public String toString() {
            return "C1:" + Integer.toString(this.id, 36) + ':' + Long.toString(this.methodId, 36) + ":" + this.type;
        }

        public String toRemoteString() {
            return getRemoteString(this.id, Agent.getInstanceId(), this.methodId, this.type);
        }

        /**
         * Like toString but prefixed R1 and with the instance id added, all numbers but the type
         * in base 36.
         */
        public static String getRemoteString(int id, long instanceId, long methodId, int type) {
            return "R1:" + Integer.toString(id, 36) + ':' + Long.toString(instanceId, 36) + ':' + Long.toString(methodId, 36) + ':' + type;
        }

        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof CallSite))
                return false;
            CallSite rhs = (CallSite) o;
            if (this.id != rhs.id)
                return false;
            return true;
        }

        public int hashCode() {
            return this.id;
        }
    }

    // Byte order reversal helpers
    private static short swap(short s) {
        // Swaps the two bytes: 0x1234 gives 0x123400 | 0x12, which the cast cuts to 0x3412; the
        // mask stops sign bits of a negative value from spreading.
        return (short) (0x0 | (s << 8 | s >> 8 & 0xFF));
    }

    private static int swap(int i) {
        // Swaps each half and exchanges them: 0x12345678 becomes 0x7856 << 16 combined with
        // 0x3412, giving 0x78563412.
        return swap((short) i) << 16 | swap((short) (i >> 16)) & 0xFFFF;
    }

    private static long swap(long l) {
        // Same scheme on the two 32-bit halves; the mask keeps the low half from sign-extending
        // over the high one.
        return (long) swap((int) l) << 32L | (swap((int) (l >> 32L)) & 0xFFFFFFFFL);
    }
}
