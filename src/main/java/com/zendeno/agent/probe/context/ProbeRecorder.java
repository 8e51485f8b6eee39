/*
 * Records what a probe observes: it maps live objects to control objects, routes open, close and
 * custom events, merges payload hotspots, samples periodic telemetry, and writes all of it to data
 * streams. Objects are resolved through findStructure, and recordEvent then opens, closes or
 * samples the control object while feeding trackers, event buffers and telemetry counters.
 * recordPayload merges payloads into a map and evicts by median once the map outgrows its cap.
 * setRecording2 must run before events are kept, because it allocates the buffers and counters.
 * setGroupAndFlush and fillTelemetry take periodic samples, and writeState, writeTrackers and
 * writeFlags serialize the results. Buffers, ids and eviction are guarded by lock, and tracker
 * state is guarded by the trackingInfos monitor.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.StatsProbe;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.EventKind;
import com.zendeno.agent.probe.event.PrimaryProbeEvent;
import com.zendeno.agent.probe.event.SecondaryProbeEvent;
import com.zendeno.agent.probe.ClassModeCache;
import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.CompositePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.EventBuffer;
import com.zendeno.agent.probe.structures.EventCollection;
import com.zendeno.agent.probe.structures.EventSchema;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.agent.probe.structures.TrackingData;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.structures.Trackers;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.agent.util.collections.SimpleList;
import com.zendeno.agent.util.collections.primitive.LongList;
import com.zendeno.agent.util.collections.stats.CallTreeStore;
import com.zendeno.agent.util.collections.stats.IntList;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.google.common.collect.MapMaker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class ProbeRecorder extends AbstractRecorder {

    /**
     * Read from a system property with a default of 10000; once the payload map holds more entries
     * than this, storePayload triggers evictPayloads.
     */
    public static final int maxPayloadHotspots = Integer.getInteger("zendeno.maximumPayloadHotspots", 10000);

    /**
     * Holds events passed in through addHotspots; stays null until setRecording2 starts recording,
     * and writeState swaps it for an empty copy under lock.
     */
    protected EventBuffer hotspots;
    /**
     * Receives open (type 1) and close (type 2) events from recordEvent; it is allocated at four
     * times eventCap.
     */
    protected EventBuffer controlObjects;
    /**
     * Holds control objects that recordEvent has closed, until writeState writes them out as
     * descriptors.
     */
    protected SimpleList<ControlObject> hotspotQueue;

    /**
     * Maps each control-object id to its open control object; a close event removes its entry, and
     * fillTelemetry reports the map's size for type 2 telemetry.
     */
    protected final Map<Integer, ControlObject> activeDescriptors;

    /**
     * Guards the event buffers, nextId, the creation of new control objects and payload eviction.
     */
    private final Object lock = new Object() {};

    /**
     * Sizes new buffers and caps the per-thread event queues; setDisabled sets it to 0.
     */
    private int eventCap = ProbeHandler.getEventCap();

    private boolean disabled;

    private boolean heapDumpEnabled;

    private boolean useSecondary;

    /**
     * pendingStop and pendingCallTree copy the initial false of recording and eventsActive,
     * because field initializers run in declaration order.
     */
    private boolean recording = false;
    private boolean eventsActive = false;
    private boolean pendingStop = recording;
    private boolean pendingCallTree = eventsActive;

    /**
     * One sample list per telemetry index; fillTelemetry appends to each list, and
     * writeTelemetries drains them.
     */
    protected IntList[] telemetries;

    /**
     * customIntValues is allocated for a TelemetryProbe and customLongValues for a StatsProbe; at
     * most one of them is filled by the probe in fillTelemetry.
     */
    private int[] customIntValues;
    private long[] customLongValues;
    /**
     * Per-index accumulators that recordEvent updates; types 3 and 5 both count through counts,
     * and fillTelemetry reads and zeroes each one with getAndSet.
     */
    private AtomicIntegerArray counts;
    private AtomicIntegerArray sums;
    private AtomicIntegerArray weightedSums;

    /**
     * The group that was current when the first telemetry sample of a batch was taken;
     * writeTrackers writes it first.
     */
    protected int pendingGroup;

    /**
     * Starts at 1 and is only incremented under lock, so each control object gets a distinct id.
     */
    private int nextId = 1;

    /**
     * Weak keys let tracked objects be garbage-collected; an id and an object may share one
     * ControlObject value (see findStructureFor).
     */
    private Map<Object, ControlObject> objectDescriptors = new MapMaker().weakKeys().makeMap();

    /**
     * The payload is its own key, so a new payload that equals an existing one is merged into it
     * rather than stored.
     */
    private ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> payloads = new ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>();

    private boolean callTreeEnabled;

    /**
     * Copied into a local before use in storePayload, so the null check and the use see the same
     * map.
     */
    private volatile ConcurrentHashMap<String, ProbeName> descriptorMap;

    private boolean telemetryOnly;
    private boolean autoStart;

    /**
     * Sentinel for objects registered through recordObject; findStructure returns it unchanged and
     * recordEvent drops any event carrying it.
     */
    private static final ControlObject NO_DESCRIPTOR = new ControlObject(Integer.MAX_VALUE, null);

    /**
     * Both the map and removedTrackers are changed only while the trackingInfos monitor is held.
     */
    private final Map<TrackingInfo, TrackingData> trackingInfos = new HashMap<TrackingInfo, TrackingData>();
    protected List<TrackingData> removedTrackers = new ArrayList<TrackingData>();

    private Trackers.HotspotTracker hotspotTracker = new Trackers.HotspotTracker();
    private Trackers.IdTracker controlIdTracker = new Trackers.IdTracker();
    private Trackers.DescriptionTracker controlDescriptionTracker = new Trackers.DescriptionTracker();

    private OpenEventCreator openEventCreator;

    public ProbeRecorder(Probe probe, MetaDataImpl metaData, ProbeContext2 probeContext) {
        // Gives the recorder its own concurrent map of active descriptors; the protected
        // constructor lets a caller supply a shared map.
        this(probe, metaData, probeContext, new ConcurrentHashMap<Integer, ControlObject>());
    }

    protected ProbeRecorder(Probe probe, MetaDataImpl metaData, ProbeContext2 probeContext, Map<Integer, ControlObject> activeDescriptors) {
        super(probe, metaData, probeContext);
        // Interceptor probes supply their own creator of open events; any other probe gets
        // DefaultEventCreator.
        if (probe instanceof AbstractInterceptorProbe) {
            AbstractInterceptorProbe aip = (AbstractInterceptorProbe) probe;
            openEventCreator = aip.getOpenEventCreator();
        } else {
            openEventCreator = new DefaultEventCreator();
        }
        objectDescriptors = new MapMaker().weakKeys().makeMap();
        // The counter arrays exist only for telemetry metadata with at least one telemetry;
        // otherwise they stay null, and telemetries also stays null, so recordEvent skips its
        // counter updates.
        if (metaData != null && metaData.isTelemetry()) {
            if (metaData.getTelemetryCount() > 0) {
                counts = new AtomicIntegerArray(metaData.getTelemetryCount());
                weightedSums = new AtomicIntegerArray(metaData.getTelemetryCount());
                sums = new AtomicIntegerArray(metaData.getTelemetryCount());
            }
        }
        this.activeDescriptors = activeDescriptors;
    }

    @Override
    public void recordObject(Object o) {
        // A null argument is ignored; an object that is already mapped has its control object
        // replaced by the sentinel.
        if (o != null) {
            objectDescriptors.put(o, NO_DESCRIPTOR);
        }
    }

    /**
     * @return true if recording
     */
    @Override
    public boolean isRecordingActive() {
        return recording;
    }

    @Override
    public ControlObject findStructure(ProbeThreadManager threadManager, Object id, boolean noOpen, boolean exists, boolean create) {
        if (id != null) {
            ControlObject controlObject = objectDescriptors.get(id);
            if (controlObject == null) {
                if (create && !exists) {
                    synchronized (lock) {
                        controlObject = objectDescriptors.get(id);
                        if (controlObject == null) {
                            controlObject = new ControlObject(nextId++, metaData);
                            objectDescriptors.put(id, controlObject);
                            if (!noOpen) {
                                controlObject.start((PrimaryProbeEvent) openEventCreator.createOpenEvent(id));
                                activeDescriptors.put(controlObject.getId(), controlObject);
                            }
                        }
                    }
                }
            } else if (controlObject != NO_DESCRIPTOR) {
                if (!controlObject.hasEnded()) {
                    if (!activeDescriptors.containsKey(controlObject.getId())) {
                        controlObject.rebind(this);
                        activeDescriptors.put(controlObject.getId(), controlObject);
                    }
                }
            }
            return controlObject;
        }
        return null;
    }

    @Override
    public ControlObject findStructureFor(Object id, Object obj) {
        if (id == null || obj == null) {
            return null;
        }
        ControlObject controlObject = findStructure(null, obj, false, false, true);
        if (controlObject != null) {
            objectDescriptors.put(id, controlObject);
        }
        return controlObject;
    }

    @Override
    public void recordEvent(PrimaryProbeEvent e, int group) {
        if (!recording) {
            return;
        }
        boolean saved = true;
        if (e.getControlObject() == NO_DESCRIPTOR) {
            return;
        }
        int type = e.getEventType();
        ControlObject descriptor = e.getControlObject();
        if (descriptor != null) {
            if (type == 1) {
                descriptor.start(e);
                activeDescriptors.put(descriptor.getId(), descriptor);
            } else if (type == 2) {
                ControlObject removed = activeDescriptors.remove(descriptor.getId());
                if (removed != null) {
                    descriptor.end(e);
                    synchronized (lock) {
                        hotspotQueue.add(descriptor);
                    }
                } else {
                    saved = false;
                }
            } else {
                // The sum group defaults to 0 when there are no sum names and to -1 (no sample)
                // otherwise. For example, type 12 gives custom type 2, and if the metadata maps 2
                // to group 1 the sample goes to group 1.
                int sumGroup = -1;
                if (metaData == null || metaData.getSumNames().length == 0) {
                    sumGroup = 0;
                }
                int customType = e.getEventType() - 10;
                if (customType >= 0 && metaData != null) {
                    Integer customTypeToSum = metaData.getCustomTypeToSumGroupIndex().get(customType);
                    if (customTypeToSum != null) {
                        sumGroup = customTypeToSum;
                    }
                }
                if (sumGroup > -1) {
                    descriptor.addSample(e, sumGroup, group, useSecondary);
                }
                if (customType >= 0) {
                    controlDescriptionTracker.record(descriptor, customType, e);
                    controlIdTracker.record(descriptor, customType, e);
                }
            }
        }
        if (eventsActive) {
            if (saved) {
                if (type == 1 || type == 2) {
                    synchronized (lock) {
                        controlObjects.add(e);
                    }
                } else {
                    ZendeNoThreadManager.getZendeNoThreadManager().addEvent(this, e, eventCap);
                }
            }
        }
        // Custom type N (event type N + 10) selects its telemetry list. Type 3 counts events, type
        // 4 adds throughput, and type 5 counts events and adds duration cast to int, for the
        // average taken in fillTelemetry.
        if (type >= 10 && telemetryDescriptors != null) {
            List<ProbeTelemetry> list = telemetryDescriptors.get(type - 10);
            if (list != null && telemetries != null) {
                for (ProbeTelemetry telemetry : list) {
                    if (telemetry.getType() == 3) {
                        counts.incrementAndGet(telemetry.getIndex());
                    } else if (telemetry.getType() == 4) {
                        sums.addAndGet(telemetry.getIndex(), e.getThroughput());
                    } else if (telemetry.getType() == 5) {
                        counts.incrementAndGet(telemetry.getIndex());
                        weightedSums.addAndGet(telemetry.getIndex(), (int) e.getDuration());
                    }
                }
            }
        }
    }

    @Override
    public void storePayload(BasePayloadInfo payloadInfo) {
        if (payloadInfo.getTimeStampMicro() > ProbeHandler.resetTime) {
            hotspotTracker.record(payloadInfo);
            storePayload(payloadInfo, true);
        }
    }

    /**
     * An equal existing payload absorbs the new one, including secondary payloads for composite
     * ones. A new entry receives the current descriptors before insertion. The size is checked
     * again under lock so only one thread evicts, and consolidate is false when remapCallTreeIds
     * reinserts, which skips eviction.
     */
    private void storePayload(BasePayloadInfo payloadInfo, boolean consolidate) {
        BasePayloadInfo existing = payloads.get(payloadInfo);
        if (existing != null) {
            existing.merge(payloadInfo);
            if (existing instanceof CompositePayloadInfo) {
                ((CompositePayloadInfo) existing).mergeSecondaryPayloads(payloadInfo.getSecondaryPayloads());
            }
        } else {
            ConcurrentHashMap<String, ProbeName> currentDescriptorMap = descriptorMap;
            if (currentDescriptorMap != null) {
                payloadInfo.addAllDescriptors(currentDescriptorMap);
            }
            payloads.put(payloadInfo, payloadInfo);
            if (consolidate && payloads.size() > maxPayloadHotspots) {
                synchronized (lock) {
                    if (payloads.size() > maxPayloadHotspots) {
                        evictPayloads();
                        ProbeHandler.consolidateDescriptors();
                    }
                }
            }
        }
    }

    /**
     * Adds up getTime(4) per descriptor, sorts the totals and takes the element at size/2 as the
     * median, then removes every payload whose descriptor total is at or below it. For example,
     * totals 5, 9 and 20 give a median of 9, so only the payloads of the descriptor with 20
     * remain; with a single descriptor, every payload is removed. Errors are printed and ignored.
     */
    private void evictPayloads() {
        try {
            Map<ProbeName, DescriptorTotal> totals = new HashMap<ProbeName,  DescriptorTotal>();
            for (BasePayloadInfo payload : payloads.values()) {
                ProbeName descriptor = payload.getZendeNoDescriptor();
                DescriptorTotal descriptorTotal = totals.get(descriptor);
                if (descriptorTotal == null) {
                    descriptorTotal = new DescriptorTotal();
                    totals.put(descriptor, descriptorTotal);
                }
                descriptorTotal.total += payload.getTime(4);
            }
            long[] values = new long[totals.size()];
            int index = 0;
            for (DescriptorTotal total : totals.values()) {
                values[index++] = total.total;
            }
            Arrays.sort(values);
            long median = values[totals.size() / 2];
            Iterator<BasePayloadInfo> it = payloads.values().iterator();
            while (it.hasNext()) {
                DescriptorTotal descriptorTotal = totals.get(it.next().getZendeNoDescriptor());
                if (descriptorTotal != null && descriptorTotal.total <= median) {
                    it.remove();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isCallTreeEnabled() {
        return callTreeEnabled;
    }

    @Override
    public void recordPayload(ProbeThreadManager threadManager, BasePayloadInfo payloadInfo) {
        if (payloadInfo.getTimeStampMicro() > ProbeHandler.resetTime) {
            if (callTreeEnabled && Agent.isCpuRecording() && InstrumentationCallee.isCallTreeRecording()) {
                ProbeHandler.addCallTreePayload(payloadInfo);
            }
            storePayload(payloadInfo);
        }
    }

    /**
     * Ignored once disabled; resizes the buffers that exist now, while buffers allocated later
     * take the new value from eventCap.
     */
    public void setEventCap(int eventCap) {
        synchronized (lock) {
            if (!disabled) {
                this.eventCap = eventCap;
                if (hotspots != null) {
                    hotspots.setCapacity(eventCap);
                }
                if (controlObjects != null) {
                    controlObjects.setCapacity(eventCap);
                }
                if (hotspotQueue != null) {
                    hotspotQueue.setCapacity(eventCap);
                }
            }
        }
    }

    @Override
    public boolean hasPendingRecords() {
        return eventsActive;
    }

    public ProbeThreadManager getThreadManager() {
        return ZendeNoThreadManager.getZendeNoThreadManager();
    }

    @Override
    public ClassModeCache createDescriptor() {
        return ClassModeCache.getInstance();
    }

    public void handleThrowable(Throwable e) throws Throwable {
        ProbeHandler.handleThrowable(e, true);
    }

    @Override
    public Object lookupValue(Object object) {
        return ProbeHandler.getZendeNoDescriptor(object);
    }

    @Override
    public void removePayload(BasePayloadInfo payload) {
        // Fills the payload's timing from the thread manager.
        ZendeNoThreadManager.getZendeNoThreadManager().fillTiming(payload);
    }

    @Override
    public void updatePayload(BasePayloadInfo payload) {
        // Fills both timing and id from the thread manager.
        ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(payload);
    }

    @Override
    public void writePayload(BasePayloadInfo payload) {
        // Fills the thread-local scratch payload with the current timing and lets the given
        // payload compute its difference from it, so each thread reuses one scratch object.
        BasePayloadInfo write = ProbeHandler.tempPayloadTL.get();
        ZendeNoThreadManager.getZendeNoThreadManager().fillTiming(write);
        payload.calcDifference(write);
    }

    public boolean isCallTreeRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }

    /**
     * The probe's own flag is set first. Stopping clears recording, and sets the pending flags
     * only when recording was on and includeEvents is true, so writeFlags reports the stop once.
     * Starting sets eventsActive from onStartup. If recording was off, it clears payloads and
     * buffers and drains and discards the events the thread managers still hold for this recorder,
     * so a new session starts empty. Missing buffers are then allocated, with controlObjects and
     * hotspotQueue at four times eventCap. A first start also allocates custom value arrays,
     * zeroes the counters and creates fresh telemetry lists; a start while already recording keeps
     * existing data.
     */
    public final void setRecording2(boolean recording, boolean onStartup, boolean includeEvents, ZendeNoThreadManager[] threadManagers) {
        if (probe instanceof BaseProbe) {
            ((BaseProbe) probe).setRecording(recording, onStartup);
        }
        if (!recording) {
            synchronized (lock) {
                boolean saveRecording = this.recording;
                this.recording = false;
                if (saveRecording) {
                    if (includeEvents) {
                        pendingCallTree = onStartup;
                        pendingStop = true;
                    }
                }
            }
        } else {
            synchronized (lock) {
                this.eventsActive = onStartup;
                if (!this.recording) {
                    clearPayloads();
                    hotspots = null;
                    controlObjects = null;
                    if (threadManagers != null) {
                        for (ZendeNoThreadManager threadManager : threadManagers) {
                            threadManager.getAndResetEvents(this);
                        }
                    }
                }
                if (hotspots == null) {
                    hotspots = new EventCollection(eventCap);
                }
                if (controlObjects == null) {
                    controlObjects = new EventCollection(eventCap * 4);
                }
                if (hotspotQueue == null) {
                    hotspotQueue = new SimpleList<ControlObject>(eventCap * 4);
                }
                boolean saveRecording = this.recording;
                this.recording = true;
                pendingStop = true;
                pendingCallTree = onStartup;
                if (!saveRecording) {
                    if (metaData != null && metaData.isTelemetry()) {
                        if (metaData.getTelemetryCount() > 0) {
                            if (metaData.getCustomTelemetryCount() > 0) {
                                if (probe instanceof StatsProbe) {
                                    customLongValues = new long[metaData.getCustomTelemetryCount()];
                                } else if (probe instanceof TelemetryProbe) {
                                    customIntValues = new int[metaData.getCustomTelemetryCount()];
                                }
                            }
                            resetCounters(counts);
                            resetCounters(sums);
                            resetCounters(weightedSums);
                            telemetries = new IntList[metaData.getTelemetryCount()];
                            for (int i = 0; i < telemetries.length; i++) {
                                telemetries[i] = new IntList();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null array is skipped; each slot is zeroed one at a time.
     */
    private static void resetCounters(AtomicIntegerArray counters) {
        if (counters != null) {
            for (int i = 0; i < counters.length(); i++) {
                counters.set(i, 0);
            }
        }
    }

    /**
     * Scans all mapped objects and returns the tag of the first key whose control object has this
     * id, or 0. Ids shared by aliases from findStructureFor can match more than one key.
     */
    public long getTagForId(int id) {
        for (Map.Entry<Object, ControlObject> entry : objectDescriptors.entrySet()) {
            if (entry.getValue().getId() == id) {
                return Agent.getTag(entry.getKey());
            }
        }
        return 0;
    }

    /**
     * Writes a flag, then, when heap tags are on and a heap dump exists, a (true, int id, long
     * tag) record for each object with a nonzero tag, ending with false.
     */
    public void writeHeapTags(DataOutputStream out) throws IOException {
        boolean writeHeapTags = heapDumpEnabled && Agent.hasHeapDump();
        out.writeBoolean(writeHeapTags);
        if (writeHeapTags) {
            for (Map.Entry<Object, ControlObject> entry : objectDescriptors.entrySet()) {
                long tag = Agent.getTag(entry.getKey());
                if (tag != 0) {
                    out.writeBoolean(true);
                    out.writeInt(entry.getValue().getId());
                    out.writeLong(tag);
                }
            }
            out.writeBoolean(false);
        }
    }

    /**
     * Writes the event schema first. With writeAll, the buffers and per-thread events are taken
     * and replaced by empty ones under lock, so new events keep arriving while the old ones are
     * written outside the lock. Active descriptors are written in full, only those that changed,
     * and are cleared when recording has stopped. Otherwise everything is written in place under
     * lock and nothing is reset. Descriptor sections each end with false, but hotspot records do
     * not, so all hotspot sections run together until the false at the end.
     */
    public void writeState(DataOutputStream out, byte[] readBuffer, SampleSink sampleSink, boolean writeAll,
            Set<ProbeName> initializedDescriptors, ZendeNoThreadManager[] threadManagers) throws IOException {
        EventSchema.write(metaData, out);
        if (writeAll) {
            SimpleList<ControlObject> tempQueue;
            EventBuffer tempHotspots;
            EventBuffer tempControlObjects;
            EventCollection[] temp = null;
            synchronized (lock) {
                tempQueue = hotspotQueue;
                tempHotspots = hotspots;
                tempControlObjects = controlObjects;
                if (threadManagers != null) {
                    temp = new EventCollection[threadManagers.length];
                    for (int i = 0; i < threadManagers.length; i++) {
                        temp[i] = threadManagers[i].getAndResetEvents(this);
                    }
                }
                hotspots = (hotspots == null ? null : hotspots.createEmpty());
                controlObjects = (controlObjects == null ? null : controlObjects.createEmpty());
                hotspotQueue = (hotspotQueue == null ? null : new SimpleList<ControlObject>(hotspotQueue.getCapacity()));
                writeDescriptors(out, initializedDescriptors, metaData, activeDescriptors.values(), true);
                if (!recording) {
                    if (activeDescriptors.size() > 0) {
                        activeDescriptors.clear();
                    }
                }
            }
            writeDescriptors(out, initializedDescriptors, metaData, tempQueue, false);
            writeHotspots(tempControlObjects, readBuffer, sampleSink, out, initializedDescriptors);
            writeHotspots(tempHotspots, readBuffer, sampleSink, out, initializedDescriptors);
            if (temp != null) {
                for (EventCollection collection : temp) {
                    writeHotspots(collection, readBuffer, sampleSink, out, initializedDescriptors);
                }
            }
        } else {
            synchronized (lock) {
                writeDescriptors(out, initializedDescriptors, metaData, activeDescriptors.values(), false);
                writeDescriptors(out, initializedDescriptors, metaData, hotspotQueue, false);
                writeHotspots(controlObjects, readBuffer, sampleSink, out, initializedDescriptors);
                writeHotspots(hotspots, readBuffer, sampleSink, out, initializedDescriptors);
                if (threadManagers != null) {
                    for (ZendeNoThreadManager threadManager : threadManagers) {
                        threadManager.writeEventObjects(this, readBuffer, sampleSink, out, initializedDescriptors);
                    }
                }
            }
        }
        out.writeBoolean(false);
    }

    /**
     * With full set, only changed control objects are written, in full; otherwise every one is
     * written. A null collection still writes the closing false.
     */
    private void writeDescriptors(DataOutputStream out, Set<ProbeName> initializedDescriptors, MetaDataImpl metaData,
            Collection<ControlObject> descriptors, boolean full) throws IOException {
        if (descriptors != null) {
            for (ControlObject controlObject : descriptors) {
                if (!full || controlObject.isChanged()) {
                    out.writeBoolean(true);
                    controlObject.write(out, metaData, initializedDescriptors, full);
                }
            }
        }
        out.writeBoolean(false);
    }

    /**
     * Each event is preceded by true and no terminator is written; the caller ends the sequence.
     * With a sink, the primary event and each of its secondary events are offered as samples.
     */
    public void writeHotspots(EventBuffer hotspots, byte[] readBuffer, SampleSink sink, DataOutputStream out,
            Set<ProbeName> initializedDescriptors) throws IOException {
        if (hotspots != null) {
            for (BaseProbeEvent hotspot : hotspots) {
                out.writeBoolean(true);
                hotspot.writeTo(out, readBuffer, metaData, initializedDescriptors);
                if (sink != null) {
                    accumulateSample(sink, hotspot);
                    SecondaryProbeEvent[] secondaryEvents = hotspot.getSecondaryEvents();
                    if (secondaryEvents != null) {
                        for (SecondaryProbeEvent secondaryProbeEvent : secondaryEvents) {
                            accumulateSample(sink, secondaryProbeEvent);
                        }
                    }
                }
            }
        }
    }

    /**
     * A sample is added only for a nonzero thread id and call-tree id that the sink accepts.
     */
    private void accumulateSample(SampleSink sink, BaseProbeEvent hotspot) {
        int ctId = hotspot.getCallTreeId();
        if (hotspot.getThreadId() != 0 && ctId != 0 && sink.accepts(ctId)) {
            sink.addSample(ctId, hotspot.getThreadId());
        }
    }

    /**
     * Follows the metadata's record-on-startup setting, with events included; without metadata it
     * always starts.
     */
    public void startRecording() {
        if (metaData != null) {
            setRecording2(metaData.isRecordOnStartup(), true, true, null);
        } else {
            setRecording2(true, true, true, null);
        }
    }

    /**
     * Drops all buffers, active descriptors, telemetry and payloads under lock, then clears all
     * tracking state under the trackingInfos monitor. The two locks are taken one after the other,
     * never nested.
     */
    public void reset() {
        synchronized (lock) {
            recording = false;
            hotspots = null;
            controlObjects = null;
            activeDescriptors.clear();
            hotspotQueue = null;
            telemetries = null;
            clearPayloads();
        }
        synchronized (trackingInfos) {
            removedTrackers.clear();
            trackingInfos.clear();
            hotspotTracker.clear();
            controlIdTracker.clear();
            controlDescriptionTracker.clear();
        }
    }

    /**
     * Samples each open control object at the given time while recording and not disabled; any
     * error is swallowed.
     */
    public void flushTimes(long now) {
        try {
            if (recording && context.getState() != ProbeCallback.DISABLED) {
                for (ControlObject controlObject : activeDescriptors.values()) {
                    if (controlObject != null) {
                        controlObject.sample(now, useSecondary);
                    }
                }
            }
        } catch (Throwable t) {
            // failures while flushing are ignored
        }
    }

    public void expungeStale() {
        if (probe instanceof BaseProbe) {
            ((BaseProbe) probe).expungeStaleEntries();
        }
        // an access lets the weak-key map purge collected entries
        objectDescriptors.containsKey(new Object());
    }

    /**
     * Validation runs first, so an invalid request throws before anything changes. Activating a
     * tracking info that is already present does nothing. Otherwise the new TrackingData is
     * registered, then added to the hotspot, description or id tracker that matches its object
     * type. Deactivation removes it from both, and with sendRemoved it is kept in removedTrackers
     * so writeTrackers writes its data one more time.
     */
    public void setTracking(TrackingInfo trackingInfo, boolean active, boolean sendRemoved) {
        ProbeObjectType objectType = trackingInfo.getObjectType();
        ProbeValueType valueType = trackingInfo.getValueType();
        String[] descriptions = trackingInfo.getDescriptions();
        validateTracking(objectType, valueType);
        if (active) {
            TrackingData tracker;
            synchronized(trackingInfos) {
                if (trackingInfos.containsKey(trackingInfo)) {
                    return;
                }
                tracker = new TrackingData(trackingInfo, metaData);
                trackingInfos.put(trackingInfo, tracker);
            }
            if (objectType == ProbeObjectType.HOTSPOT) {
                hotspotTracker.add(descriptions, tracker);
            } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
                controlDescriptionTracker.add(descriptions, tracker);
            } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
                controlIdTracker.add(descriptions, tracker);
            }
        } else {
            TrackingData tracker;
            synchronized(trackingInfos) {
                tracker = trackingInfos.remove(trackingInfo);
            }
            if (tracker != null) {
                if (objectType == ProbeObjectType.HOTSPOT) {
                    hotspotTracker.remove(descriptions, tracker);
                } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
                    controlDescriptionTracker.remove(descriptions, tracker);
                } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
                    controlIdTracker.remove(descriptions, tracker);
                }
                if (sendRemoved) {
                    synchronized(trackingInfos) {
                        removedTrackers.add(tracker);
                    }
                }
            }
        }
    }

    /**
     * Hotspots can never track throughput. When metadata exists, throughput requires a throughput
     * event kind, and the object type must be listed as trackable; each failure throws
     * IllegalArgumentException.
     */
    private void validateTracking(ProbeObjectType objectType, ProbeValueType valueType) {
        if (objectType == ProbeObjectType.HOTSPOT && valueType == ProbeValueType.THROUGHPUT) {
            throw new IllegalArgumentException("throughput not available for hotspots");
        }
        if (metaData != null) {
            if (valueType == ProbeValueType.THROUGHPUT && metaData.getEventType() != EventKind.THROUGHPUT) {
                throw new IllegalArgumentException("throughput not available");
            }
            if (!metaData.getTrackableObjects().contains(objectType)) {
                throw new IllegalArgumentException(objectType + " not available");
            }
        }
    }

    /**
     * While recording and not disabled, each tracker takes a sample for the group, and telemetry
     * is filled. pendingGroup is set only while the first list is empty, which marks the group
     * that starts a batch. Returns true if anything was sampled. Stale entries are expunged even
     * when nothing is recording.
     */
    public boolean setGroupAndFlush(int group) {
        boolean flush = false;
        if (recording && context.getState() != ProbeCallback.DISABLED) {
            synchronized(trackingInfos) {
                for (TrackingData holder : trackingInfos.values()) {
                    holder.sample(group);
                    flush = true;
                }
            }
            if (telemetries != null && telemetries.length > 0) {
                if (telemetries[0].size() == 0) {
                    pendingGroup = group;
                }
                try {
                    fillTelemetry();
                    flush = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        expungeStale();
        return flush;
    }

    /**
     * The probe first fills its custom values under lock. Each metadata telemetry with an index of
     * -1 or more appends one sample to its list. Custom values are consumed in the order of the
     * type 1 entries, and Integer.MIN_VALUE or Long.MIN_VALUE becomes 0, while a long value is
     * cast to int. Counters are read and zeroed atomically. Type 5 divides as integers: a weighted
     * sum of 250 over 4 events gives 62, and zero events give 0.
     */
    public void fillTelemetry() {
        if (telemetries != null && telemetries.length > 0) {
            synchronized (lock) {
                if (customIntValues != null) {
                    ((TelemetryProbe) probe).fillTelemetryData(context, customIntValues);
                } else if (customLongValues != null) {
                    ((StatsProbe) probe).collectStats(context, customLongValues);
                }
                int customTelementIndex = 0;
                for (ProbeTelemetry telemetryModifier : metaData.getTelemetries()) {
                    if (telemetryModifier.getIndex() > -1) {
                        // 1: custom value, 2: open control objects, 3: event count, 4: summed value, 5: average value
                        switch (telemetryModifier.getType()) {
                            case 1: {
                                int load = 0;
                                if (customIntValues != null) {
                                    load = customIntValues[customTelementIndex++];
                                    if (load == Integer.MIN_VALUE) {
                                        load = 0;
                                    }
                                } else if (customLongValues != null) {
                                    long longValue = customLongValues[customTelementIndex++];
                                    load = longValue == Long.MIN_VALUE ? 0 : (int) longValue;
                                }
                                this.telemetries[telemetryModifier.getIndex()].add(load);
                                break;
                            }
                            case 2: {
                                telemetries[telemetryModifier.getIndex()].add(activeDescriptors == null ? 0
                                        : activeDescriptors.size());
                                break;
                            }
                            case 3: {
                                telemetries[telemetryModifier.getIndex()].add(counts.getAndSet(telemetryModifier.getIndex(), 0));
                                break;
                            }
                            case 4: {
                                telemetries[telemetryModifier.getIndex()].add(sums.getAndSet(telemetryModifier.getIndex(), 0));
                                break;
                            }
                            case 5: {
                                int tempCounts = counts.getAndSet(telemetryModifier.getIndex(), 0);
                                int tempValues = weightedSums.getAndSet(telemetryModifier.getIndex(), 0);
                                if (tempCounts > 0) {
                                    telemetries[telemetryModifier.getIndex()].add(tempValues / tempCounts);
                                } else {
                                    telemetries[telemetryModifier.getIndex()].add(0);
                                }
                                break;
                            }
                            default: {
                                telemetries[telemetryModifier.getIndex()].add(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes pendingGroup, the telemetry lists, and then a true-prefixed record for each active
     * tracker and each removed one, ending with false. With reset, the lists, pendingGroup and
     * removed trackers are cleared after writing, so removed trackers are sent only once.
     */
    public void writeTrackers(DataOutputStream out, boolean reset) throws IOException {
        out.writeInt(pendingGroup);
        writeTelemetries(out, telemetries, reset);
        if (reset) {
            pendingGroup = 0;
        }
        synchronized(trackingInfos) {
            for (TrackingData holder : trackingInfos.values()) {
                out.writeBoolean(true);
                holder.write(out, reset);
            }
            for (TrackingData holder : removedTrackers) {
                out.writeBoolean(true);
                holder.write(out, reset);
            }
            if (reset) {
                removedTrackers.clear();
            }
            out.writeBoolean(false);
        }
    }

    /**
     * Reads the layout written by writeTelemetries: a list count, then for each list a length
     * followed by its ints. A null array that was written as 0 reads back as an empty array.
     */
    public static IntList[] readTelemetries(DataInput in) throws IOException {
        int length = in.readInt();
        IntList[] result = new IntList[length];
        for (int i = 0; i < length; i++) {
            int count = in.readInt();
            result[i] = new IntList(count);
            for (int c = 0; c < count; c++) {
                result[i].add(in.readInt());
            }
        }
        return result;
    }

    /**
     * With reset, each list is cleared right after it is written, so each sample is sent once.
     */
    public static void writeTelemetries(DataOutput out, IntList[] telemetries, boolean reset) throws IOException {
        if (telemetries == null) {
            out.writeInt(0);
        } else {
            out.writeInt(telemetries.length);
            for (IntList list : telemetries) {
                out.writeInt(list.size());
                for (int i = 0; i < list.size(); i++) {
                    out.writeInt(list.get(i));
                }
                if (reset) {
                    list.clear();
                }
            }
        }
    }

    public boolean hasData() {
        // The && test binds first: data exists when the first telemetry list has samples, or when
        // any trackers are active or removed.
        return telemetries != null && telemetries.length > 0 && telemetries[0] != null && telemetries[0].size() > 0
                || trackingInfos.size() > 0 || removedTrackers.size() > 0;
    }

    public boolean isActive() {
        // Stays true after a stop until writeFlags has reported the pending stop.
        return recording || pendingStop;
    }

    /**
     * Writes the four flags in a fixed order, then clears the two pending ones, so each pending
     * flag is reported once.
     */
    public void writeFlags(DataOutputStream out) throws IOException {
        out.writeBoolean(recording);
        out.writeBoolean(pendingStop);
        out.writeBoolean(eventsActive);
        out.writeBoolean(pendingCallTree);
        pendingStop = false;
        pendingCallTree = false;
    }

    public void clearPayloads() {
        synchronized(lock) {
            payloads.clear();
        }
    }

    public Collection<BasePayloadInfo> getPayloads() {
        return payloads.values();
    }

    /**
     * Payloads with a zero count are skipped; each saved payload is preceded by true and the list
     * ends with false. metaData must be non-null here.
     */
    public void savePayloads(DataOutputStream out) throws IOException {
        for (BasePayloadInfo payload : payloads.values()) {
            if (payload.getCount() > 0) {
                out.writeBoolean(true);
                payload.save(out, metaData.isSecondaryPayloads());
            }
        }
        out.writeBoolean(false);
    }

    /**
     * oldIds and newIds are parallel arrays. Each payload whose call-tree id maps to a nonzero new
     * id is removed before the id changes and put back afterwards, since the payload itself is the
     * map key; payloads with a zero result keep their id. With storeNow, reinserted payloads merge
     * into equal entries without eviction; otherwise put replaces any equal entry.
     */
    public void remapCallTreeIds(int[] oldIds, int[] newIds, boolean storeNow) {
        LongLongMap compressionMap = new LongLongMap();
        for (int i = 0; i < oldIds.length; i++) {
            compressionMap.put(oldIds[i], newIds[i]);
        }
        List<BasePayloadInfo> temp = new ArrayList<BasePayloadInfo>();
        Iterator<BasePayloadInfo> it = payloads.values().iterator();
        while (it.hasNext()) {
            BasePayloadInfo info = it.next();
            if (info != null) {
                int newId = (int) compressionMap.get(info.getCallTreeId());
                if (newId != 0) {
                    it.remove();
                    info.setCallTreeId(newId);
                    temp.add(info);
                }
            }
        }
        for (int i = 0; i < temp.size(); i++) {
            BasePayloadInfo info = temp.get(i);
            if (storeNow) {
                storePayload(info, false);
            } else {
                payloads.put(info, info);
            }
        }
    }

    public void setCallTreeEnabled(boolean enabled) {
        callTreeEnabled = enabled;
    }

    /**
     * Adds the descriptors to every stored payload, and storePayload adds them to each later new
     * payload until clearDescriptors is called.
     */
    public void setDescriptors(ConcurrentHashMap<String, ProbeName> descriptors) {
        this.descriptorMap = descriptors;
        for (BasePayloadInfo payload : payloads.values()) {
            payload.addAllDescriptors(descriptors);
        }
    }

    public void clearDescriptors() {
        descriptorMap = null;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * Turning this on also sets callTreeEnabled from the metadata's annotate flag; turning it off
     * leaves callTreeEnabled as it was.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (autoStart) {
            callTreeEnabled = metaData.isAnnotatePayloads();
        }
    }

    public boolean isTelemetryOnly() {
        return telemetryOnly;
    }

    /**
     * As with setAutoStart, only enabling changes callTreeEnabled.
     */
    public void setTelemetryOnly(boolean telemetryOnly) {
        this.telemetryOnly = telemetryOnly;
        if (telemetryOnly) {
            callTreeEnabled = metaData.isAnnotatePayloads();
        }
    }

    /**
     * Events are dropped when no hotspot buffer exists, that is before recording starts or after
     * reset.
     */
    public void addHotspots(EventCollection hotspots2) {
        synchronized (lock) {
            if (hotspots != null) {
                for (BaseProbeEvent event : hotspots2) {
                    hotspots.add(event);
                }
            }
        }
    }

    /**
     * eventCap becomes 0 whatever the argument, and while disabled is true setEventCap ignores new
     * caps.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        eventCap = 0;
    }

    public void setUseSecondary(boolean useSecondary) {
        this.useSecondary = useSecondary;
    }

    public void setHeapDump(boolean enableHeapDump) {
        this.heapDumpEnabled = enableHeapDump;
    }

    /**
     * Collects (call-tree id, thread id) samples during writeHotspots; the two lists stay
     * index-aligned, with counts receiving the call-tree ids and sums the thread ids.
     */
    public static class SampleSink {

        private CallTreeStore sink;
        private IntList counts = new IntList();
        private LongList sums = new LongList();

        public SampleSink(CallTreeStore sink) {
            this.sink = sink;
        }

        public IntList getCounts() {
            return counts;
        }

        public LongList getSums() {
            return sums;
        }

        public void addSample(int callTreeId, long threadId) {
            counts.add(callTreeId);
            sums.add(threadId);
        }

        /**
         * Returns whatever the store's add reports for this call-tree id.
         */
        public boolean accepts(int callTreeId) {
            return sink.add(callTreeId);
        }

    }

    /**
     * Mutable per-descriptor sum used only inside evictPayloads.
     */
    private static class DescriptorTotal {
        long total;
    }

    /**
     * Opens events through the context with a fixed text, since it has no creation details.
     */
    private class DefaultEventCreator implements OpenEventCreator {

        public ProbeEvent createOpenEvent(Object id) {
            return context.createOpenEvent("<no creation info available>", id);
        }

    }

    /**
     * findStructure casts the result to PrimaryProbeEvent, so implementations must return one.
     */
    public static interface OpenEventCreator {

        public ProbeEvent createOpenEvent(Object id);

    }

}
