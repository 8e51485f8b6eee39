/*
 * Stand-in for the agent's listener, the part of the profiler's native library (the host) that a front end
 * connects to; that library is not available here. It listens on loopback and speaks what
 * com.zendeno.core.comm.AgentConnection expects: the unframed handshake (library version with the 0xCAFED00D magic,
 * id size and the marker of an absent long, the load info for a connecting front end), then framed commands (type,
 * event id, the payload length three times, the payload's CRC32, each step answered by a resync flag), each answered
 * by the server time (the VM start in us), the command id, the answer and AgentConstants.COMM_MAGIC_NUMBER; a command
 * without an answer gets the command id 0.
 * The answers come from the agent's own Java code and the JVM: probe descriptions from ProbeHandler.getMetaData, VM
 * telemetry from JvmMetricsSampler, threads from the JVM's thread list, a CPU call tree from the threads' current
 * stacks. No classes are rewritten and no licence is held: the connection parameters are answered "no
 * retransformation needed" with the licence flag false.
 *
 * Start (the agent is started first with the given configuration, as the host would):
 *   java <flags of README> -cp target/classes com.zendeno.agent.host.AgentListener <port> [<config file> <session id>]
 * In-process, the native stand-in answers Agent.startOfflineListener(port) by calling startOffline(port).
 */
package com.zendeno.agent.host;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.Sampler;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.JvmMetricsSampler;
import com.zendeno.core.session.CommandType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class AgentListener extends Thread implements Closeable {

    private static final long VM_START = ManagementFactory.getRuntimeMXBean().getStartTime() * 1000;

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
        return answer(type, eventId, new DataInputStream(new ByteArrayInputStream(payload)));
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
                out.writeBoolean(false); // no probe recordings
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
                    out.writeInt(0);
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
                new CallTree(0, 0).write(out);
                break;
            case DISCONNECT:
                header(type);
                out.writeLong(now);
                out.writeInt(eventId);
                out.flush();
                return false;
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
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        int blocked = 0;
        int waiting = 0;
        for (Thread thread : threads) {
            blocked += thread.getState() == Thread.State.BLOCKED ? 1 : 0;
            waiting += thread.getState() == Thread.State.WAITING || thread.getState() == Thread.State.TIMED_WAITING ? 1 : 0;
        }
        long gcTime = 0;
        long gcCount = 0;
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            gcTime += Math.max(0, collector.getCollectionTime());
            gcCount += Math.max(0, collector.getCollectionCount());
        }
        Runtime runtime = Runtime.getRuntime();
        out.writeInt(1);
        out.writeInt(samples.length);
        out.writeLong(now - VM_START);
        out.writeInt(threads.size());
        out.writeInt(sampler.getCpuPercent());
        out.writeInt((int) (runtime.totalMemory() / 1024));
        out.writeInt(0); // objects and arrays: allocations are not recorded here
        out.writeInt(ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
        out.writeInt(0);
        out.writeInt((int) gcTime);
        out.writeInt((int) gcCount);
        out.writeInt((int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024));
        out.writeInt((int) (runtime.freeMemory() / 1024));
        out.writeInt(blocked);
        out.writeInt(waiting);
        for (long sample : samples) {
            out.writeInt((int) sample);
        }
        out.writeInt(0); // no stack traces
    }

    /**
     * The CPU call tree of one sample of all threads' stacks: one node per method on a path, its value the number
     * of threads seen there; the methods follow as method entries, their classes as class records.
     */
    private static class CallTree {
        private final Map<String, CallTree> children = new LinkedHashMap<>();
        private final long id;
        private final int line;
        private int count;

        CallTree(long id, int line) {
            this.id = id;
            this.line = line;
        }

        void write(DataOutputStream out) throws IOException {
            List<StackTraceElement> methods = new ArrayList<>();
            List<String> classes = new ArrayList<>();
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                CallTree node = this;
                node.count++;
                for (int i = stack.length - 1; i >= 0; i--) {
                    String method = stack[i].getClassName() + "." + stack[i].getMethodName();
                    CallTree child = node.children.get(method);
                    if (child == null) {
                        child = new CallTree(methods.size() + 1, Math.max(0, stack[i].getLineNumber()));
                        methods.add(stack[i]);
                        if (!classes.contains(stack[i].getClassName())) {
                            classes.add(stack[i].getClassName());
                        }
                        node.children.put(method, child);
                    }
                    node = child;
                    node.count++;
                }
            }
            out.writeByte(1);
            writeNode(out);
            out.writeInt(0); // no filters
            out.writeLong(0); // no VM start shift
            out.writeInt(1);
            for (int i = 0; i < methods.size(); i++) {
                out.writeByte(1);
                out.writeLong(i + 1);
                out.writeLong(classes.indexOf(methods.get(i).getClassName()) + 1);
                out.writeUTF(methods.get(i).getMethodName());
                out.writeUTF(""); // a stack frame tells no signature
            }
            out.writeByte(0);
            for (int i = 0; i < classes.size(); i++) {
                out.writeByte(1);
                writeCompact(out, i + 1);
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

        private static void writeCompact(DataOutputStream out, long value) throws IOException {
            for (; (value & ~0x7fL) != 0; value >>>= 7) {
                out.writeByte((int) (value & 0x7f) | 0x80);
            }
            out.writeByte((int) value);
        }

        private void writeNode(DataOutputStream out) throws IOException {
            for (CallTree child : children.values()) {
                out.writeByte(1);
                child.writeNode(out);
            }
            out.writeByte(0);
            out.writeLong(id);
            out.writeShort(line);
            out.writeLong(count);
            out.writeInt(count);
            for (int i = 0; i < 4; i++) {
                out.writeBoolean(false); // no call sites, payloads, deferred payloads or probe types
            }
        }
    }
}
