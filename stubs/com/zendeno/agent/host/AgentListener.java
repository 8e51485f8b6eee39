/*
 * Stand-in for the agent's listener, the part of the profiler's native library (the host) that a front end
 * connects to; that library is not available here. It listens on loopback and speaks what
 * com.zendeno.core.comm.AgentConnection expects: the unframed handshake (library version with the 0xCAFED00D magic,
 * id size and the marker of an absent long, the load info for a connecting front end), then framed commands (type,
 * event id, the payload length three times, the payload's CRC32, each step answered by a resync flag; a payload starts
 * with the front end's id size), each answered by the server time (the VM start in us), the command id, the answer
 * and AgentConstants.COMM_MAGIC_NUMBER; a command without an answer gets the command id 0.
 * The answers come from the agent's own Java code and the JVM: probe descriptions from ProbeHandler.getMetaData, VM
 * telemetry from JvmMetricsSampler, threads from the JVM's thread list with their state now (or the one the host was
 * told through the agent's thread state calls), a CPU call tree of the selected threads in the selected state and CPU
 * hotspots with their backtraces from one sample of the threads' current stacks, the total heap usage from the JVM's
 * class histogram; CPU and allocation recording are switched through ControllerImpl. The commands the host relays to
 * the agent's Java code go to the agent's entry points: probe recording to ProbeHandler.setProbeRecording, the probes'
 * flags in the VM state from ProbeHandler.getProbeRecording, payload hotspots from PayloadHotspots (their call tree
 * nodes are the stacks the payloads were recorded in, see callTreeId), a snapshot save to ProbeHandler.startSave,
 * savePayloads and finishSave, which write the probe part of the snapshot (the host's own part is not written).
 * Allocations are recorded by the host's hooks, which are not here: the allocation tree, hotspots and backtraces and
 * the recorded heap usage are answered empty. No classes are rewritten and no
 * licence is held: the connection parameters are answered "no retransformation needed" with the licence flag false.
 *
 * Start (the agent is started first with the given configuration, as the host would):
 *   java <flags of README> -cp target/classes com.zendeno.agent.host.AgentListener <port> [<config file> <session id>]
 * In-process, the native stand-in answers Agent.startOfflineListener(port) by calling startOffline(port).
 */
package com.zendeno.agent.host;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.Sampler;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.JvmMetricsSampler;
import com.zendeno.core.heap.ThreadData;
import com.zendeno.core.heap.ThreadStatus;
import com.zendeno.core.recording.SequenceSource;
import com.zendeno.core.session.CommandType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import javax.management.JMException;
import javax.management.ObjectName;

public class AgentListener extends Thread implements Closeable {

    private static final long VM_START = ManagementFactory.getRuntimeMXBean().getStartTime() * 1000;
    private static final Map<Thread, Integer> OVERRIDES = new ConcurrentHashMap<>();
    private static final AtomicInteger MBEAN_REGISTRATIONS = new AtomicInteger();
    private static final Map<Thread, ZendeNoThreadManager> THREAD_MANAGERS = Collections.synchronizedMap(new WeakHashMap<>());
    // the call tree nodes of the payloads: a thread's id and its stack below the agent's code, ids the positions + 1
    private static final List<List<Object>> CALL_TREE_NODES = Collections.synchronizedList(new ArrayList<>());
    private static final Map<List<Object>, Integer> CALL_TREE_IDS = new HashMap<>();

    private final ServerSocket server;
    private final boolean offline;
    private final JvmMetricsSampler sampler = new JvmMetricsSampler();
    private long[] samples;
    private long sampleTime;
    private boolean initialized;
    private int configKind;
    private byte[] configContent;
    private volatile Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private CallTree hotspots;
    // the methods and classes of the answers so far, their ids the positions + 1, as the front end keeps them
    private final List<StackTraceElement> methods = new ArrayList<>();
    private final List<String> classes = new ArrayList<>();

    private AgentListener(int port, boolean offline) throws IOException {
        super("zendeno_AgentListener");
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.offline = offline;
        initialized = offline;
        setDaemon(true);
    }

    public static AgentListener start(int port) throws IOException {
        AgentListener listener = new AgentListener(port, false);
        listener.start();
        return listener;
    }

    /**
     * The in-process agent: the front end in this JVM sends no connection parameters.
     */
    public static void startOffline(int port) throws IOException {
        new AgentListener(port, true).start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path"));
        if (args.length > 2) {
            Agent.start(args[1], Integer.parseInt(args[2]), null);
        }
        start(Integer.parseInt(args[0])).join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket current = socket;
        if (current != null) {
            current.close();
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket accepted = server.accept()) {
                socket = accepted;
                in = new DataInputStream(new BufferedInputStream(accepted.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(accepted.getOutputStream()));
                while (serve(CommandType.fromId(in.readInt()))) {
                }
            } catch (IOException e) {
                // the front end went away, or close() ended the listener
            }
        }
    }

    /**
     * Answers one command; false once the front end disconnects.
     */
    private boolean serve(CommandType type) throws IOException {
        switch (type) {
            case GET_LIBRARY_VERSION:
                in.readInt();
                out.writeInt(0xCAFED00D);
                out.writeUTF("41");
                out.flush();
                return in.readInt() == 0xCAFED00D;
            case ID_SIZE:
                in.readInt();
                header(type);
                out.writeLong(0);
                out.writeInt(0);
                out.writeInt(8);
                out.writeLong(Long.MIN_VALUE);
                out.flush();
                in.readInt();
                in.readLong();
                return true;
            case GET_LOAD_INFO_INITIAL:
                in.readInt();
                header(type);
                out.writeUTF(ManagementFactory.getRuntimeMXBean().getName());
                out.writeBoolean(true);
                out.writeBoolean(false);
                out.writeBoolean(!initialized);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeLong(Sampler.getAvailablePermGen());
                out.writeBoolean(false); // no loaded classes to instrument
                out.writeBoolean(false); // no details
                out.flush();
                return true;
        }
        int eventId = in.readInt();
        int length = in.readInt();
        if (in.readInt() != length | in.readInt() != length) {
            return resync();
        }
        out.writeBoolean(false);
        out.flush();
        int crc = in.readInt();
        byte[] payload = new byte[length];
        in.readFully(payload);
        CRC32 check = new CRC32();
        check.update(payload);
        if ((int) check.getValue() != crc) {
            return resync();
        }
        out.writeBoolean(false);
        DataInputStream request = new DataInputStream(new ByteArrayInputStream(payload));
        if (length > 0) {
            request.readInt(); // the front end puts its id size before each payload
        }
        return answer(type, eventId, request);
    }

    private boolean resync() throws IOException {
        out.writeBoolean(true);
        out.flush();
        while (in.readByte() != 1) {
        }
        return true;
    }

    private void header(CommandType type) throws IOException {
        out.writeLong(VM_START);
        out.writeInt(type.getId());
    }

    private boolean answer(CommandType type, int eventId, DataInputStream request) throws IOException {
        long now = System.currentTimeMillis() * 1000;
        Runtime runtime = Runtime.getRuntime();
        switch (type) {
            case GET_STATE:
                header(type);
                out.writeLong(now);
                out.writeInt(eventId);
                out.writeInt(initialized ? 2 : 1);
                out.writeBoolean(true); // JVMTI 1.1: classes could be retransformed
                out.writeBoolean(false);
                out.writeUTF(System.getProperty("java.vm.name"));
                out.writeUTF(System.getProperty("java.version"));
                out.writeInt((int) ProcessHandle.current().pid());
                out.writeLong(now);
                out.writeLong(runtime.maxMemory());
                out.writeLong(runtime.availableProcessors());
                out.writeInt(3); // sampling, nothing is instrumented
                out.writeBoolean(false);
                out.writeLong(runtime.totalMemory() - runtime.freeMemory());
                out.writeUTF("");
                if (!offline) {
                    // a front end from outside sends its connection parameters before this answer ends
                    out.flush();
                    serve(CommandType.fromId(in.readInt()));
                }
                break;
            case SET_CONNECTION_PARAMETERS:
                header(type);
                out.writeLong(now);
                out.writeInt(eventId);
                out.writeBoolean(true); // no retransformation needed
                out.writeBoolean(false); // no licence is held here
                initialized = true;
                // a configuration sent along (not enabled, included) replaces the agent's own
                if (!request.readBoolean() && request.readBoolean()) {
                    configKind = request.readInt();
                    configContent = new byte[request.readInt()];
                    request.readFully(configContent);
                }
                break;
            case GET_PARAMETER_DATA:
                header(type);
                Object[] config = new Object[2];
                if (configContent == null && Agent.getConfig(config) != 0) {
                    configContent = Files.readAllBytes(Paths.get(new String((byte[]) config[0])));
                }
                out.writeInt(configKind);
                out.writeInt(configContent == null ? 0 : configContent.length);
                out.write(configContent == null ? new byte[0] : configContent);
                break;
            case GET_PROBE_DESCRIPTIONS:
                header(type);
                out.write(ProbeHandler.getMetaData(ProbeHandler.getJavaCollector(), false));
                break;
            case GET_VM_STATE:
                header(type);
                out.writeInt(1); // live
                out.writeBoolean(Agent.isCpuRecording());
                for (int i = 0; i < 13; i++) {
                    out.writeBoolean(i == 3); // only "enabled" of the other recording flags
                }
                out.writeBoolean(true); // the probes' recording flags, from the agent
                out.write((byte[]) agent("ProbeHandler", "getProbeRecording"));
                out.writeBoolean(false); // no bookmarks
                out.writeLong(VM_START);
                out.writeLong(now);
                out.writeByte(0); // no method entries
                out.writeByte(0); // no classes
                break;
            case THREAD_DESCRIPTIONS:
                header(type);
                ThreadMXBean threads = ManagementFactory.getThreadMXBean();
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    ThreadGroup group = thread.getThreadGroup();
                    out.writeByte(1);
                    out.writeLong(thread.getId());
                    out.writeUTF(thread.getName());
                    out.writeUTF(group == null ? "" : group.getName());
                    out.writeUTF(group == null || group.getParent() == null ? "" : group.getParent().getName());
                    out.writeLong(0);
                    out.writeLong(VM_START);
                    out.writeLong(0);
                    out.writeLong(Math.max(0, threads.getThreadCpuTime(thread.getId()) / 1000));
                    out.writeInt(1); // one state, the thread's state now, for one time unit
                    out.writeByte(statusOf(thread).getId());
                    out.writeLong(ThreadData.TIME_UNIT_DIVISOR);
                    out.writeLong(0);
                    out.writeInt(0);
                }
                out.writeByte(0);
                out.writeInt(0); // no stack traces
                out.writeByte(0);
                out.writeByte(0);
                break;
            case TELEMETRY_DATA:
                header(type);
                telemetry(now);
                break;
            case INVOCATION_TREE_UPDATE:
                header(type);
                out.writeByte(1);
                new CallTree(0, 0).sample(threads(request), false).write(true);
                out.writeInt(0); // no filters
                out.writeLong(0); // no VM start shift
                out.writeInt(1);
                writeEntries(true);
                break;
            case HOTSPOT_TREE_UPDATE:
                header(type);
                hotspots = new CallTree(0, 0).sample(Thread.getAllStackTraces().values(), true);
                out.writeByte(1);
                hotspots.write(false);
                out.writeLong(hotspots.count);
                writeEntries(true);
                break;
            case EXPAND_HOTSPOT_NODE:
            case EXPAND_ALLOCATION_HOTSPOT_NODE:
                header(type);
                // the hotspot of the last hotspot answer with its callers; no allocations are recorded here
                request.skipBytes(10); // filter id, depth, node count
                long node = request.readLong();
                CallTree backtrace = type == CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE || hotspots == null ? null
                        : hotspots.children.values().stream().filter(hotspot -> hotspot.id == node).findFirst().orElse(null);
                out.writeByte(backtrace == null ? 0 : 1);
                if (backtrace != null) {
                    backtrace.write(false);
                }
                break;
            case ALLOCATION_UPDATE:
            case ALLOCATION_HOTSPOT_UPDATE:
                header(type);
                out.writeByte(0); // no allocation tree
                if (type == CommandType.ALLOCATION_UPDATE) {
                    out.writeInt(0); // no traces
                } else {
                    out.writeLong(0); // no total size
                }
                writeEntries(true);
                break;
            case PAYLOAD_HOTSPOT_UPDATE:
                header(type);
                payloadHotspots(request);
                writeEntries(true);
                break;
            case HEAP_USAGE:
                header(type);
                out.writeByte(0); // no recorded objects collected
                out.writeByte(0); // and none live
                writeEntries(false);
                break;
            case TOTAL_HEAP_USAGE:
                header(type);
                histogram();
                writeEntries(false);
                break;
            case SAVE_SNAPSHOT:
                header(type);
                File file = File.createTempFile("snapshot", null);
                saveSnapshot(file.getPath().getBytes());
                out.writeUTF(file.getPath());
                out.writeInt(41); // the snapshot data: its version,
                out.writeInt(0); // no ids to map,
                out.writeBoolean(true); // the header of a saved snapshot: time (s since the VM start), no description, no flags,
                out.writeInt((int) ((now - VM_START) / 1000000));
                out.writeInt(0);
                out.writeInt(0);
                out.writeBoolean(false); // no heap dump
                break;
            case DISCONNECT:
                header(type);
                out.writeLong(now);
                out.writeInt(eventId);
                out.flush();
                return false;
            case SET_RECORD_PROBE_DATA:
                // the request's buffer goes to the agent; switching recording has no answer
                byte[] buffer = new byte[request.readInt()];
                request.readFully(buffer);
                agent("ProbeHandler", "setProbeRecording", type.getId(), buffer);
                out.writeLong(VM_START);
                out.writeInt(0);
                out.flush();
                return true;
            case SET_RECORD_CPU:
            case SET_RECORD_ALLOC:
                boolean record = request.readBoolean();
                if (type == CommandType.SET_RECORD_CPU) {
                    if (record) {
                        ControllerImpl.startCPURecording(false);
                    } else {
                        ControllerImpl.stopCPURecording();
                    }
                } else if (record) {
                    ControllerImpl.startAllocRecording(false);
                } else {
                    ControllerImpl.stopAllocRecording();
                }
                // switching recording has no answer
            default:
                out.writeLong(VM_START);
                out.writeInt(0);
                out.flush();
                return true;
        }
        out.write(AgentConstants.COMM_MAGIC_NUMBER);
        out.flush();
        return true;
    }

    /**
     * The native stand-in's record of the host's thread state calls: Agent.setOverrideThreadStatus (the status an
     * offset from RUNNABLE's id in core.heap.ThreadStatus, so 2 is waiting), resetOverrideThreadStatus (-1) and
     * LockManager.handleSleep (waiting while asleep, -1 after).
     */
    public static void overrideStatus(Thread thread, int status) {
        if (status < 0) {
            OVERRIDES.remove(thread);
        } else {
            OVERRIDES.put(thread, status);
        }
    }

    /**
     * The native stand-in's record of Agent.registerMBean, the host's registration of the agent's MBean: counted here,
     * no MBean is registered.
     */
    public static void registerMBean() {
        MBEAN_REGISTRATIONS.incrementAndGet();
    }

    public static int getMBeanRegistrations() {
        return MBEAN_REGISTRATIONS.get();
    }

    /**
     * The native stand-in's record of the thread managers it gives the threads, which the host hands to the agent when
     * it saves a snapshot.
     */
    public static void addThreadManager(Thread thread, ZendeNoThreadManager manager) {
        THREAD_MANAGERS.put(thread, manager);
    }

    /**
     * The native stand-in's call tree id for a payload the current thread records: a node of its thread with its stack
     * below the agent's code, where rewritten code would call the agent.
     */
    public static int callTreeId() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int caller = stack.length;
        while (caller > 0 && !stack[caller - 1].getClassName().startsWith("com.zendeno.agent.")) {
            caller--;
        }
        List<Object> node = new ArrayList<>(Arrays.asList(stack).subList(caller, stack.length));
        node.add(0, Thread.currentThread().getId());
        synchronized (CALL_TREE_IDS) {
            return CALL_TREE_IDS.computeIfAbsent(node, key -> {
                CALL_TREE_NODES.add(key);
                return CALL_TREE_NODES.size();
            });
        }
    }

    /**
     * Writes the agent's probe part of a snapshot to the file, as the host has the agent write it when it saves a
     * snapshot (ControllerImpl.saveSnapshot through the native stand-in, or SAVE_SNAPSHOT); the host's own part is
     * not written here.
     */
    public static synchronized void saveSnapshot(byte[] path) throws IOException {
        ZendeNoThreadManager[] managers;
        synchronized (THREAD_MANAGERS) {
            managers = THREAD_MANAGERS.values().toArray(new ZendeNoThreadManager[0]);
        }
        agent("ProbeHandler", "startSave", path, managers);
        agent("ProbeHandler", "savePayloads");
        agent("ProbeHandler", "finishSave");
    }

    /**
     * Calls an entry point of the agent's probe code (package com.zendeno.agent.probe) by name, package-private ones too,
     * as the host calls them through JNI: a static method of the class named, or a method of the object given.
     */
    private static Object agent(Object target, String name, Object... args) throws IOException {
        try {
            Class<?> type = target instanceof String ? Class.forName("com.zendeno.agent.probe." + target) : target.getClass();
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        throw new IOException("no " + name);
    }

    private static ThreadStatus statusOf(Thread thread) {
        Integer override = OVERRIDES.get(thread);
        if (override != null) {
            return ThreadStatus.byId(ThreadStatus.RUNNABLE.getId() + override);
        }
        switch (thread.getState()) {
            case RUNNABLE:
                return ThreadStatus.RUNNABLE;
            case BLOCKED:
                return ThreadStatus.BLOCKED;
            default:
                return ThreadStatus.WAITING;
        }
    }

    /**
     * One sample row of the VM telemetries, with the JvmMetricsSampler columns as additional telemetries.
     */
    private void telemetry(long now) throws IOException {
        List<Sampler.SampleDescriptor> descriptors = sampler.getSamples();
        out.writeInt(descriptors.size());
        for (Sampler.SampleDescriptor descriptor : descriptors) {
            out.writeInt(descriptor.getIndex());
            out.writeUTF(descriptor.getName());
            out.writeLong(descriptor.getValue());
        }
        // the sampler divides by the time since its last sample
        if (now / 1000 != sampleTime) {
            sampleTime = now / 1000;
            samples = sampler.sample(true);
        }
        // the columns as the front end's telemetries read them (core.telemetry): GC activity in whole percent (the
        // collectors' columns in hundredths) in the first, the used heap in kB, and the threads counted by their state
        // in the order of ThreadStatus.activeStates in the four columns named for GC times and bytes
        int gcActivity = 0;
        for (int i = 0; i < samples.length; i++) {
            gcActivity += descriptors.get(i).getIndex() == 8 ? (int) samples[i] : 0;
        }
        int[] states = new int[ThreadStatus.activeStates.length];
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            states[Arrays.asList(ThreadStatus.activeStates).indexOf(statusOf(thread))]++;
        }
        Runtime runtime = Runtime.getRuntime();
        out.writeInt(1);
        out.writeInt(samples.length);
        out.writeLong(now - VM_START);
        out.writeInt(gcActivity / 100);
        out.writeInt(sampler.getCpuPercent());
        out.writeInt((int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024));
        out.writeInt(0); // objects and arrays: allocations are not recorded here
        out.writeInt(ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
        out.writeInt(0);
        for (int count : states) {
            out.writeInt(count);
        }
        out.writeInt(0); // nor is the recorded throughput
        out.writeInt(0);
        for (long sample : samples) {
            out.writeInt((int) sample);
        }
        out.writeInt(0); // no stack traces
    }

    /**
     * The payload hotspots of the probe named in the request (a ThreadStateRequest), made by the agent's PayloadHotspots
     * as the host has it make them: the payloads of the call tree nodes of the selected threads (a node's id goes in as
     * its start time, so that the origins name their nodes) and those recorded outside a call tree, then the roots and
     * names the agent writes, then the backtraces of the hotspots the request names, from the nodes of their origins.
     * The times are those of index 4, the elapsed time (BasePayloadInfo.calculateTime). The names are sent with each
     * answer: the front end keeps them only while it holds an answer.
     */
    private void payloadHotspots(DataInputStream request) throws IOException {
        Set<Long> threads = threadIds(request);
        request.readInt(); // the thread state: the stand-in's payload times are not split by state
        String name = request.readUTF();
        Object hotspots = agent("PayloadHotspots", "getPayloadHotspots");
        agent(hotspots, "reset");
        ProbeHandler.resetDescriptorTransfer();
        for (int id = 1; id <= CALL_TREE_NODES.size(); id++) {
            if (threads.isEmpty() || threads.contains(CALL_TREE_NODES.get(id - 1).get(0))) {
                agent(hotspots, "addPayload", ProbeHandler.getJavaCollector(), name, (long) id, new long[] {id});
            }
        }
        agent(hotspots, "addUnrecorded", ProbeHandler.getJavaCollector(), name,
                threads.isEmpty() ? null : threads.stream().mapToLong(Long::longValue).toArray());
        out.write((byte[]) agent(hotspots, "getHotspotRootsBytes", 4));
        for (int i = request.readInt(); i > 0; i--) {
            int id = request.readInt();
            long[][] origins = (long[][]) agent(hotspots, "getHotspotOrigins", id, 4);
            CallTree backtrace = new CallTree(0, 0);
            for (int j = 0; origins != null && j < origins[0].length; j++) {
                if (origins[0][j] > 0) {
                    List<Object> node = CALL_TREE_NODES.get((int) origins[0][j] - 1);
                    backtrace.add(node.subList(1, node.size()).toArray(new StackTraceElement[0]), true, origins[1][j], (int) origins[2][j]);
                }
            }
            out.writeBoolean(true);
            out.writeInt(id);
            out.writeByte(1);
            backtrace.write(false);
            out.writeByte(0); // no filtered tree
        }
        out.writeBoolean(false);
    }

    /**
     * The stacks of the JVM's threads that a call tree request selects: those of its thread ids (all for none) in its
     * thread state (SequenceSource.visibleStates and ThreadStatus.activeStates list the states in the same order).
     */
    private static Collection<StackTraceElement[]> threads(DataInputStream request) throws IOException {
        Set<Long> ids = threadIds(request);
        int state = Arrays.asList(SequenceSource.visibleStates).indexOf(SequenceSource.fromId(request.readInt()));
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        stacks.keySet().removeIf(thread -> !ids.isEmpty() && !ids.contains(thread.getId())
                || state >= 0 && state != Arrays.asList(ThreadStatus.activeStates).indexOf(statusOf(thread)));
        return stacks.values();
    }

    /**
     * The thread ids of a request's MethodFilterRequest part; these requests carry no tree filter and no filter items.
     * The thread state follows.
     */
    private static Set<Long> threadIds(DataInputStream request) throws IOException {
        request.readBoolean();
        request.readInt();
        Set<Long> ids = new HashSet<>();
        for (int i = request.readShort(); i > 0; i--) {
            ids.add(request.readLong());
        }
        request.readByte();
        request.readShort();
        request.readInt();
        return ids;
    }

    /**
     * The instance counts of the JVM's class histogram of live objects, one per class name: primitive arrays by their
     * type, object arrays by their element class.
     */
    private void histogram() throws IOException {
        String text;
        try {
            text = (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"),
                    "gcClassHistogram", new Object[] {new String[0]}, new String[] {String[].class.getName()});
        } catch (JMException e) {
            throw new IOException(e);
        }
        Map<String, long[]> counts = new LinkedHashMap<>();
        Matcher line = Pattern.compile("(?m)^\\s*\\d+:\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)").matcher(text);
        while (line.find()) {
            long[] sums = counts.computeIfAbsent(line.group(3), name -> new long[2]);
            sums[0] += Long.parseLong(line.group(1));
            sums[1] += Long.parseLong(line.group(2));
        }
        for (Map.Entry<String, long[]> count : counts.entrySet()) {
            String name = count.getKey();
            boolean primitive = name.length() == 2 && name.charAt(0) == '[';
            out.writeByte(1);
            out.writeShort(primitive ? 4 + "ZBCSIJFD".indexOf(name.charAt(1)) : name.charAt(0) == '[' ? 3 : 2);
            out.writeLong(primitive ? 0 : classId(name.charAt(0) == '[' ? name.substring(1).replaceAll("^L(.*);$", "$1") : name));
            out.writeLong(count.getValue()[0]);
            out.writeLong(count.getValue()[1]);
        }
        out.writeByte(0);
    }

    /**
     * The id of a stack frame's method, the same in every answer; its class gets an id too.
     */
    private long methodId(StackTraceElement frame) {
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).getClassName().equals(frame.getClassName()) && methods.get(i).getMethodName().equals(frame.getMethodName())) {
                return i + 1;
            }
        }
        classId(frame.getClassName());
        methods.add(frame);
        return methods.size();
    }

    private long classId(String name) {
        if (!classes.contains(name)) {
            classes.add(name);
        }
        return classes.indexOf(name) + 1;
    }

    /**
     * The method entries (for answers followed by them) and the class records of all ids given out so far.
     */
    private void writeEntries(boolean withMethods) throws IOException {
        for (int i = 0; withMethods && i < methods.size(); i++) {
            out.writeByte(1);
            out.writeLong(i + 1);
            out.writeLong(classId(methods.get(i).getClassName()));
            out.writeUTF(methods.get(i).getMethodName());
            out.writeUTF(""); // a stack frame tells no signature
        }
        if (withMethods) {
            out.writeByte(0);
        }
        for (int i = 0; i < classes.size(); i++) {
            out.writeByte(1);
            writeCompact(i + 1);
            out.writeUTF(classes.get(i));
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeInt(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeBoolean(false);
        }
        out.writeByte(0);
    }

    private void writeCompact(long value) throws IOException {
        for (; (value & ~0x7fL) != 0; value >>>= 7) {
            out.writeByte((int) (value & 0x7f) | 0x80);
        }
        out.writeByte((int) value);
    }

    /**
     * A call tree of stacks: one node per method on a path, its value and count the number of threads seen there in one
     * sample of their stacks (or, for a payload backtrace, the time and count of the payloads recorded there). For the
     * CPU call tree the paths run from the outermost frame in; for the CPU hotspots and the backtraces from the
     * innermost frame out, so the root's children are the methods the threads are in and theirs the callers.
     */
    private class CallTree {
        private final Map<String, CallTree> children = new LinkedHashMap<>();
        private final long id;
        private final int line;
        private long time;
        private int count;

        CallTree(long id, int line) {
            this.id = id;
            this.line = line;
        }

        CallTree sample(Collection<StackTraceElement[]> stacks, boolean hotspots) {
            for (StackTraceElement[] stack : stacks) {
                add(stack, hotspots, 1, 1);
            }
            return this;
        }

        /**
         * Adds a stack's time and count to the nodes of its path, from the innermost frame out for hotspots and
         * backtraces.
         */
        void add(StackTraceElement[] stack, boolean hotspots, long time, int count) {
            CallTree node = this;
            node.time += time;
            node.count += count;
            for (int i = 0; i < stack.length; i++) {
                StackTraceElement frame = stack[hotspots ? i : stack.length - 1 - i];
                String method = frame.getClassName() + "." + frame.getMethodName();
                CallTree child = node.children.get(method);
                if (child == null) {
                    child = new CallTree(methodId(frame), Math.max(0, frame.getLineNumber()));
                    node.children.put(method, child);
                }
                node = child;
                node.time += time;
                node.count += count;
            }
        }

        /**
         * The nodes as the front end reads them, in the call tree with the payload part of each node.
         */
        void write(boolean payloads) throws IOException {
            for (CallTree child : children.values()) {
                out.writeByte(1);
                child.write(payloads);
            }
            out.writeByte(0);
            out.writeLong(id);
            out.writeShort(line);
            out.writeLong(time);
            out.writeInt(count);
            for (int i = 0; payloads && i < 4; i++) {
                out.writeBoolean(false); // no call sites, payloads, deferred payloads or probe types
            }
        }
    }
}
