/*
 * Implements the Connection query API over an agent link by turning each query into a command with
 * a request object and blocking until the agent replies. execute queues the command, records it as
 * lastCommand and waits on a one-shot CountDownLatch. onAgentEvent, called back as the
 * AgentComListener, stores matching data in the shared result field and opens the latch, while
 * every failure event goes through notifyFailure, which sets connectionFailed and opens it too.
 * Connecting and closing wait on the same latch. Payload backtraces resend the request saved by
 * the last getPayloadHotspots call, so that call has to come first.
 */
package com.zendeno.core.protocol.session;

import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.data.ProbeInfo;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.descriptors.ArrayDescriptor;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.ArrayType;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.session.LogConfig;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.data.AllocationHotspotData;
import com.zendeno.core.data.CallTreeResponse;
import com.zendeno.core.data.CpuHotspotsResponse;
import com.zendeno.core.data.EmptyInstanceCounts;
import com.zendeno.core.data.HeapUsageResponse;
import com.zendeno.core.data.ObjectLoader;
import com.zendeno.core.data.ObjectStore;
import com.zendeno.core.data.ProbeDataSet;
import com.zendeno.core.data.ProbeState;
import com.zendeno.core.data.ProfileLoader;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.data.ThreadSnapshots;
import com.zendeno.core.data.TraceListData;
import com.zendeno.core.data.TreeRecord;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.event.AgentComListener;
import com.zendeno.core.recording.CallTreeRequest;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.FilterRequest;
import com.zendeno.core.recording.FilteredClassesMode;
import com.zendeno.core.recording.FlagRequest;
import com.zendeno.core.recording.LimitedRequest;
import com.zendeno.core.recording.NamedFlagsRequest;
import com.zendeno.core.recording.ObjectFilterRequest;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.recording.PlainFlagRequest;
import com.zendeno.core.recording.RecordingSettings;
import com.zendeno.core.recording.ResourceRequest;
import com.zendeno.core.recording.SequenceSource;
import com.zendeno.core.recording.SourceSetRequest;
import com.zendeno.core.recording.ThreadStateRequest;
import com.zendeno.core.recording.ThresholdRequest;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ComponentType;
import com.zendeno.core.heap.HeapItemClass;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.Hotspot;
import com.zendeno.core.heap.MethodEntry;
import com.zendeno.core.heap.TaggedRef;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class SessionBase implements Connection, AgentComListener {

    /**
     * Set by notifyFailure; once true, execute sends nothing and returns null, and connectAndWait
     * throws after its wait.
     */
    protected boolean connectionFailed = false;

    /**
     * The agent link that every query goes through; neither constructor sets it, so it must be
     * assigned before any method that uses it is called.
     */
    protected LogConfig agent;

    /**
     * Replaced with a fresh count-one latch before each wait; signalLatch counts down whichever
     * latch is current, so one signal releases the wait that is pending.
     */
    private CountDownLatch latch;

    /**
     * Written by onAgentEvent for a DATA_AVAILABLE event and read by execute once the latch opens;
     * execute clears it first, so a call released without a data event returns null.
     */
    private ProfilingData result;

    private ConnectionListener listener;

    /**
     * The command execute is waiting on; a COMMAND_PROCESSED event opens the latch only when its
     * command type equals this value.
     */
    private CommandType lastCommand;

    /**
     * Built lazily on the first getProbeInfo call and reused afterwards.
     */
    private ProbeInfoMap probeInfo;

    /**
     * Saved by getPayloadHotspots; getPayloadHotspotBacktrace modifies and resends this same
     * object, so calling the backtrace first fails with NullPointerException.
     */
    private ThreadStateRequest payloadRequest;

    /**
     * Holds one descriptor per non-class heap value type; descriptorForKind creates each entry on
     * first use and returns the same object after that.
     */
    private Map<HeapValueType, Descriptor> descriptorCache = new HashMap<>();

    public SessionBase(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener, state changes go unreported; every listener call checks for null first.
     */
    public SessionBase() {
    }

    @Override
    public void close() {
        // Clears the agent's suspended state, then reports CLOSED to the listener; I/O and
        // interrupt failures are only printed, so close does not throw them.
        try {
            agent.setSuspended(false);
            if (listener != null) {
                listener.onStateChanged(AgentComEvent.EventType.CLOSED);
            }
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void closeAndWait() {
        // The latch is reset before close runs, so a signal that arrives while close is still
        // running is already counted and awaitLatch returns at once instead of missing it.
        resetLatch();
        close();
        awaitLatch();
    }

    public void connectAndWait() throws IOException {
        // Waits until CONNECTION_ESTABLISHED or a failure event opens the latch; a failure has set
        // connectionFailed by then, and it is turned into an IOException here.
        resetLatch();
        agent.close();
        awaitLatch();
        if (connectionFailed) {
            throw new IOException("Could not connect to agent");
        }
    }

    public LogConfig getAgent() {
        return agent;
    }

    @Override
    public void recordCpuData(boolean record) {
        // Switching CPU recording also switches thread recording; both commands are queued without
        // waiting for an answer.
        agent.queueCommand(CommandType.SET_RECORD_THREAD, new PlainFlagRequest(record));
        agent.queueCommand(CommandType.SET_RECORD_CPU, new SourceSetRequest(record, null));
    }

    @Override
    public void recordAllocations(boolean record) {
        agent.queueCommand(CommandType.SET_RECORD_ALLOC, new SourceSetRequest(record, null));
    }

    @Override
    public void recordPayload(boolean enabled, String probeKey) {
        agent.queueCommand(CommandType.SET_RECORD_PROBE_DATA, new NamedFlagsRequest(probeKey, enabled, false));
    }

    @Override
    public ProbeInfo getProbeInfo() {
        // Built only on the first call from the map the agent returns; later calls get the same
        // object even if the agent's data has since changed.
        if (probeInfo == null) {
            Map map = agent.getThreadNames();
            probeInfo = new ProbeInfoMap(map);
        }
        return probeInfo;
    }

    @Override
    public Set<HeapValue> getTotalHeapUsage() {
        EmptyInstanceCounts scalars = (EmptyInstanceCounts) execute(CommandType.TOTAL_HEAP_USAGE, null);
        // Without an answer (agent not alive, connection failed or no data event) the result is
        // null rather than an empty set.
        return scalars == null ? null : new HeapValueSet(scalars.getInstanceCounts());
    }

    @Override
    public RecordedHeapUsage getRecordedHeapUsage(boolean record) {
        return (HeapUsageResponse) execute(CommandType.HEAP_USAGE, new FlagRequest(record));
    }

    @Override
    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, Descriptor[] classOrArrayDescriptors,
            boolean excludeWrappers) {
        // The two getAllocationTree overloads differ only in how the class filter is made, here
        // from descriptors and below from a string; both send ALLOCATION_UPDATE and return the
        // trace's root, or null without an answer.
        ClassFilter filter = buildClassFilter(classOrArrayDescriptors);
        TraceListData trace = (TraceListData) execute(CommandType.ALLOCATION_UPDATE,
                new ThresholdRequest(true, RecordingSettings.fromKey(aggregation.getName()), ObjectScope.fromKey(liveness.getName()),
                        null, null, excludeWrappers, filter, true));
        return trace == null ? null : trace.getRoot();
    }

    @Override
    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String defaultTab, boolean excludeWrappers) {
        // With no string the shared ClassFilter.INSTANCE is used, the same default that
        // buildClassFilter returns for a null array.
        ClassFilter filter = ClassFilter.INSTANCE;
        if (defaultTab != null) {
            filter = new ClassFilter(defaultTab);
        }
        TraceListData trace = (TraceListData) execute(CommandType.ALLOCATION_UPDATE,
                new ThresholdRequest(true, RecordingSettings.fromKey(aggregation.getName()), ObjectScope.fromKey(liveness.getName()),
                        null, null, excludeWrappers, filter, true));
        return trace == null ? null : trace.getRoot();
    }

    /**
     * Maps each descriptor to a HeapItemClass at the same index: a ClassData becomes
     * INSTANCE_OF_CLASS with its address, an ArrayDescriptor becomes the heap value type matching
     * its array type's id with address 0, and anything else, including a null element, throws
     * IllegalArgumentException. For example, a ClassData at address 42 followed by an array
     * descriptor gives two entries, the second with address 0. A null array gives
     * ClassFilter.INSTANCE, and an empty array gives a filter with no entries.
     */
    private ClassFilter buildClassFilter(Descriptor[] classOrArrayDescriptors) {
        ClassFilter filter = ClassFilter.INSTANCE;
        if (classOrArrayDescriptors != null) {
            HeapItemClass[] ids = new HeapItemClass[classOrArrayDescriptors.length];
            for (int i = 0; i < classOrArrayDescriptors.length; i++) {
                Descriptor item = classOrArrayDescriptors[i];
                if (item instanceof ClassData) {
                    ClassData cls = (ClassData) item;
                    ids[i] = new HeapItemClass(HeapValueType.INSTANCE_OF_CLASS, Long.valueOf(cls.getAddress()));
                } else {
                    if (!(item instanceof ArrayDescriptor)) {
                        throw new IllegalArgumentException("classOrArrayDescriptors can only contain"
                                + " instances of type ClassDescriptor or ArrayDescriptor");
                    }
                    ArrayDescriptor arrayDescriptor = (ArrayDescriptor) item;
                    ids[i] = new HeapItemClass(HeapValueType.fromCode(arrayDescriptor.getType().getId()), Long.valueOf(0L));
                }
            }
            // The filter is also given the agent's current class objects, read at the time of the
            // call.
            filter = new ClassFilter(ids, agent.getStatistics().getObjects());
        }
        return filter;
    }

    @Override
    public Tree getAllocationHotspotBacktrace(ProfilingValue hotspot) {
        // Expands the node by its data id and line number; the argument must be a CallTreeNode, or
        // the cast throws ClassCastException.
        TreeRecord backtrace = (TreeRecord) execute(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE,
                new ObjectFilterRequest(Collections.singletonList(new TaggedRef(
                        ((CallTreeNode) hotspot).getData().getId(), hotspot.getLineNumber())),
                        0, 0));
        return backtrace == null ? null : backtrace.getTree();
    }

    @Override
    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness,
            Descriptor[] classOrArrayDescriptors, boolean excludeWrappers, boolean calledDeeper) {
        ClassFilter filter = buildClassFilter(classOrArrayDescriptors);
        return (AllocationHotspotData) execute(CommandType.ALLOCATION_HOTSPOT_UPDATE, new CallTreeRequest(true,
                RecordingSettings.fromKey(aggregation.getName()), ObjectScope.fromKey(liveness.getName()),
                null, excludeWrappers, filter, toFilterMode(calledDeeper), false));
    }

    @Override
    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, String defaultTab,
            boolean excludeWrappers, boolean calledDeeper) {
        // Same request as the descriptor overload, except that the filter comes from the string,
        // or is the default when the string is null.
        ClassFilter filter = ClassFilter.INSTANCE;
        if (defaultTab != null) {
            filter = new ClassFilter(defaultTab);
        }
        return (AllocationHotspotData) execute(CommandType.ALLOCATION_HOTSPOT_UPDATE, new CallTreeRequest(true,
                RecordingSettings.fromKey(aggregation.getName()), ObjectScope.fromKey(liveness.getName()),
                null, excludeWrappers, filter, toFilterMode(calledDeeper), false));
    }

    @Override
    public Tree getPayloadHotspotBacktrace(ProfilingValue data) {
        // The hotspot's method id is put into the saved payload request as its only thread id, and
        // the request's flag is switched off before it is resent; because the saved object is
        // changed, any later resend carries these changes too.
        Integer callTreeNodeId = ((Hotspot) data).getMethodId();
        payloadRequest.setThreadIds(Collections.singleton(callTreeNodeId));
        payloadRequest.setFlag(false);
        ProfileLoader hotspots = (ProfileLoader) execute(CommandType.PAYLOAD_HOTSPOT_UPDATE, payloadRequest);
        // Null comes back when there is no answer, no entry for the id, or an entry without a
        // group.
        Hotspot hotspot = hotspots == null ? null : hotspots.getEntry(callTreeNodeId.intValue());
        if (hotspot != null && hotspot.getGroup() != null) {
            return hotspot.getGroup().getDisplayTree();
        }
        return null;
    }

    @Override
    public Collection<? extends ProfilingValue> getPayloadHotspots(String payloadName, Collection<ThreadInfo> threads,
            Aggregation aggregation, ThreadStatus threadState) {
        // Builds the request and keeps it so that getPayloadHotspotBacktrace can resend it; a null
        // thread collection passes null thread ids through.
        payloadRequest = new ThreadStateRequest(RecordingSettings.fromKey(aggregation.getName()), threadIdsOf(threads),
                SequenceSource.fromKey(threadState.getName()), payloadName, null);
        ProfileLoader hotspots = (ProfileLoader) execute(CommandType.PAYLOAD_HOTSPOT_UPDATE, payloadRequest);
        return hotspots == null ? null : hotspots.getEntries();
    }

    @Override
    public CpuHotspots getCpuHotspots(Collection<ThreadInfo> threads, Aggregation aggregation,
            ThreadStatus threadState, boolean calledDeeper) {
        // Uses the same aggregation, thread-id and thread-state mapping as getCpuTree, with
        // calledDeeper mapped through toFilterMode.
        return (CpuHotspotsResponse) execute(CommandType.HOTSPOT_TREE_UPDATE,
                new FilterRequest(true, RecordingSettings.fromKey(aggregation.getName()), threadIdsOf(threads), null,
                        SequenceSource.fromKey(threadState.getName()), toFilterMode(calledDeeper), true, false));
    }

    @Override
    public Tree getCpuTree(Collection<ThreadInfo> threads, Aggregation aggregation, ThreadStatus threadState) {
        CallTreeResponse callTree = (CallTreeResponse) execute(CommandType.INVOCATION_TREE_UPDATE,
                new LimitedRequest(RecordingSettings.fromKey(aggregation.getName()), threadIdsOf(threads),
                        null, null, SequenceSource.fromKey(threadState.getName()), true));
        // Null without an answer; otherwise the agent's server time is applied to the answer
        // before its CPU tree is returned.
        if (callTree == null) {
            return null;
        }
        callTree.shiftVmStartTime(agent.getServerTime());
        return callTree.getCpuTree();
    }

    @Override
    public Collection<ThreadInfo> getThreadInfos() {
        ThreadSnapshots snapshots = (ThreadSnapshots) execute(CommandType.THREAD_DESCRIPTIONS, null);
        if (snapshots == null) {
            return null;
        }
        // Thread data is adjusted with the agent's server time; the double cast changes only the
        // static type, not the returned object.
        snapshots.applyTime(agent.getServerTime());
        return (Collection<ThreadInfo>) (Collection) snapshots.getThreads();
    }

    @Override
    public Tree getCpuHotspotBacktrace(ProfilingValue data) {
        TreeRecord backtrace = (TreeRecord) execute(CommandType.EXPAND_HOTSPOT_NODE,
                new ObjectFilterRequest(Collections.singletonList(new TaggedRef(((CallTreeNode) data).getData().getId(),
                        data.getLineNumber())),
                        0, 0));
        return backtrace == null ? null : backtrace.getTree();
    }

    private static Set<Long> threadIdsOf(Collection<ThreadInfo> threads) {
        // Null in gives null out, meaning no thread selection; equal ids collapse in the set, so
        // threads with ids 1, 1 and 7 give {1, 7}.
        if (threads == null) {
            return null;
        }
        Set result = new HashSet<>();
        for (ThreadInfo ti : threads) {
            result.add(ti.getThreadId());
        }
        return result;
    }

    public void send(CommandType request, SnapshotSerializable message) {
        // send and sendInt queue a command without waiting, while requestInt goes through the
        // agent's sendCommand; none of the three resets or awaits the latch, and the two int
        // methods return whatever the agent returns.
        agent.queueCommand(request, message);
    }

    public int requestInt(CommandType request, SnapshotSerializable message, AgentComListener listener) {
        return agent.sendCommand(request, message, listener);
    }

    public int sendInt(CommandType request, SnapshotSerializable message, AgentComListener listener) {
        return agent.queueCommand(request, message, listener);
    }

    // Sends the command and blocks until the agent answers or the connection fails; without an answer the result is
    // null, and so is what the queries return
    public synchronized ProfilingData execute(CommandType request, SnapshotSerializable message) {
        // The method is synchronized because result, lastCommand and the latch are single shared
        // slots, so two overlapping queries would overwrite each other's answer.
        result = null;
        lastCommand = request;
        // When the agent is not alive or its connection failed, nothing is sent and null is returned.
        if (isAgentAlive() && !connectionFailed) {
            // Resetting before queueing means an answer that arrives immediately is still counted
            // and not lost.
            resetLatch();
            agent.queueCommand(request, message);
            // Waits with no timeout until signalLatch runs; on an interrupt it returns whatever
            // result holds at that moment.
            awaitLatch();
        }
        return result;
    }

    public boolean isAgentAlive() {
        // The agent must be an AgentConnection, or this cast throws ClassCastException.
        return ((AgentConnection) agent).isAlive();
    }

    private void resetLatch() {
        // A new latch each time, since a CountDownLatch cannot be reset once it has reached zero.
        latch = new CountDownLatch(1);
    }

    private void awaitLatch() {
        try {
            // An interrupt is printed and swallowed, so the caller carries on as if the latch had
            // opened.
            latch.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    protected final void signalLatch() {
        // Guards against a signal that arrives before any wait has created a latch.
        if (latch != null) {
            latch.countDown();
        }
    }

    protected static File resolveConfigFile(File configFile) {
        if (configFile == null) {
            // Without an argument, config.xml under .zendeno8 in the user's home directory is
            // used.
            configFile = new File(System.getProperty("user.home"), ".zendeno8/config.xml");
        }
        return configFile;
    }

    @Override
    public void onAgentEvent(AgentComEvent e) {
        AgentComEvent.EventType type = e.getType();
        // CONNECTION_ESTABLISHED opens the latch, every failure type goes through notifyFailure,
        // RETRYING only prints a message, and all other event types are ignored.
        switch (type) {
            case CONNECTION_ESTABLISHED:
                signalLatch();
                break;
            case CONNECTION_LOST:
            case TIMED_OUT:
            case UNKNOWN_HOST:
            case NO_VALID_PORT:
            case UNRECOVERABLE_ERROR:
            case WRONG_LIBRARY_VERSION:
            case INVALID_LIBRARY_VERSION_ANSWER:
                notifyFailure(type);
                break;
            case RETRYING:
                System.err.println("ZendeNo> Could not open a connection to the native agent. Retrying.");
                break;
            case COMMAND_PROCESSED:
                // a command without an answer ends its call with no result
                if (e.getData().getCommandType() == lastCommand) {
                    signalLatch();
                }
                break;
            case DATA_AVAILABLE:
                // thread snapshots only answer a request for thread descriptions; probe data is never a result
                if (lastCommand == CommandType.THREAD_DESCRIPTIONS || !(e.getData() instanceof ThreadSnapshots)) {
                    // Resource requests and snapshot data are excluded as well as probe data; any
                    // other data type becomes the result and opens the latch, whatever command it
                    // answers.
                    if (!(e.getData() instanceof ProbeDataSet) && !(e.getData() instanceof ProbeState)
                            && !(e.getData() instanceof ResourceRequest) && !(e.getData() instanceof SnapshotData)) {
                        result = e.getData();
                        signalLatch();
                    }
                }

        }
    }

    protected final void notifyFailure(AgentComEvent.EventType type) {
        // A secure agent is taken out of its suspended state before the failure is recorded;
        // errors from that step are only printed.
        if (agent.isSecure()) {
            try {
                agent.setSuspended(false);
            } catch (IOException | InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // The flag is set before the latch opens, so connectAndWait sees it when it resumes and
        // throws, and later execute calls return null without sending.
        this.connectionFailed = true;
        if (listener != null) {
            listener.onStateChanged(type);
        }
        signalLatch();
    }

    public Descriptor describeNode(int id) {
        // The description is fetched on every call rather than when the descriptor is made, so it
        // reflects the agent's probe name at that time.
        return new Descriptor() {
            @Override
            public String getDescription() {
                return agent.getProbeName(id).getDescription();
            }
        };
    }

    public Descriptor descriptorFor(Long item) {
        // Looks the id up in the tree model, and returns null for a missing entry or one without
        // an owning class. A payload-class owner gives a PayloadDescriptor, a cumulation-class
        // owner gives the matching ClassData if one is found and a CumulationDescriptor otherwise,
        // and any other owner gives the entry itself.
        MethodEntry obj = findObject(item);
        if (obj != null) {
            ClassData classData = obj.getOwner();
            if (classData != null) {
                if (classData.getKind() == ComponentType.PAYLOAD_CLASS) {
                    return new PayloadDescriptor(obj);
                } else if (classData.getKind() == ComponentType.CUMULATION_CLASS) {
                    ClassData d = lookupClassDescriptor(obj);
                    if (d == null) {
                        return new CumulationDescriptor(obj);
                    }
                    return d;
                } else {
                    return obj;
                }
            }
        }
        return null;
    }

    private ClassData lookupClassDescriptor(MethodEntry obj) {
        // Tries the by-address map first and then the by-id map, keyed in both cases by the
        // entry's id; the result is null when neither map holds it.
        ClassData descriptor = (ClassData) agent.getStatistics().getObjectsByAddress().get(obj.getId());
        if (descriptor == null) {
            descriptor = (ClassData) agent.getStatistics().getObjectsById().get(obj.getId());
        }
        return descriptor;
    }

    private MethodEntry findObject(Long item) {
        return (MethodEntry) agent.getTreeModel().getObjects2().get(item);
    }

    public Descriptor descriptorForKind(HeapValueType kind, Long item) {
        // Class instances are looked up in the agent's statistics on every call, while other kinds
        // share one cached descriptor per kind. CONCRETE_CLASS gets a ClassDescriptor described as
        // java.lang.Class with address 0, and every other kind gets an ArrayDescriptor described
        // by the kind's type name, whose array type is found from the kind's code.
        if (kind == HeapValueType.INSTANCE_OF_CLASS) {
            // item is unboxed here, so it must not be null for INSTANCE_OF_CLASS.
            return (Descriptor) agent.getStatistics().getObjects().get(item.longValue());
        } else {
            Descriptor result = descriptorCache.get(kind);
            if (result == null) {
                if (kind == HeapValueType.CONCRETE_CLASS) {
                    result = new ClassDescriptor() {
                        @Override
                        public String getDescription() {
                            return "java.lang.Class";
                        }

                        @Override
                        public long getAddress() {
                            return 0L;
                        }
                    };
                } else {
                    result = new ArrayDescriptor() {
                        @Override
                        public String getDescription() {
                            return kind.getTypeName();
                        }

                        @Override
                        public ArrayType getType() {
                            return ArrayType.getById(kind.getCode());
                        }
                    };
                }
                descriptorCache.put(kind, result);
            }
            return result;
        }
    }

    /**
     * This getter and the next expose the agent's statistics and tree model, the same stores that
     * the descriptor lookups above read.
     */
    public ObjectLoader getClassRegistry() {
        return agent.getStatistics();
    }

    public ObjectStore getIdRegistry() {
        return agent.getTreeModel();
    }

    private FilteredClassesMode toFilterMode(boolean b) {
        // true folds filtered classes into the calling class and false keeps them separate; both
        // hotspot queries use this mapping.
        return b ? FilteredClassesMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS : FilteredClassesMode.FILTERED_CLASSES_SEPARATELY;
    }

    /**
     * Receives CLOSED from close and the failing event type from notifyFailure.
     */
    public interface ConnectionListener {

        void onStateChanged(AgentComEvent.EventType e);

    }

}
