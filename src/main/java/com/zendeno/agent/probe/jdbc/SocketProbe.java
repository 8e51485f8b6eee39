/*
 * Records socket and socket-channel activity for the profiler. getInterceptionMethods lists the
 * JDK methods to hook, and setOwner ties each one to a handler group; the on* callbacks turn those
 * calls into open, close, read and write events. Reads and writes are tracked in two steps. An
 * enter callback stores a timed payload in the calling thread's SocketState, and the matching exit
 * callback takes it, emits a custom event carrying the byte count and records the payload.
 * Exception callbacks discard the stored payload. Every callback first calls getState and does
 * nothing when it returns null.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.EventKind;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * This is an implementation of a probe for sockets and socket channels.
 */
public class SocketProbe extends AbstractInterceptorProbe {
    public static final String SOCKET_CLASS= "java/net/Socket";
    public static final String SERVER_SOCKET_CLASS = "java/net/ServerSocket";
    public static final String SOCKET_INPUT_STREAM_CLASS = "java/net/SocketInputStream";
    public static final String SOCKET_OUTPUT_STREAM_CLASS = "java/net/SocketOutputStream";
    public static final String SERVER_SOCKET_CHANNEL_CLASS = "sun/nio/ch/ServerSocketChannelImpl";
    public static final String SOCKET_CHANNEL_CLASS = "sun/nio/ch/SocketChannelImpl";

    public static final int READ_TYPE = 0;
    public static final int WRITE_TYPE = 1;

    public static final int READ_DIRECTION = 0;
    public static final int WRITE_DIRECTION = 1;

    /**
     * The slot is per thread, so an enter is paired only with the exit on the same thread. It is
     * created on that thread's first get.
     */
    private ThreadLocal<SocketState> stateLocal = new ThreadLocal<SocketState>() {
        protected SocketState createState() {
            return new SocketState(SocketProbe.this);
        }

        @Override
        protected SocketState initialValue() {
            return createState();
        }
    };

    @Override
    public ProbeMetaData getMetaData() {
        // The order of customTypeNames puts "Read" at 0 and "Write" at 1, the values of READ_TYPE
        // and WRITE_TYPE that the enter and exit callbacks pass as event types.
        MetaDataImpl md = (MetaDataImpl)ProbeMetaData.create("Sockets")
                .payload(true)
                .events(true)
                .telemetry(true)
                .controlObjectView(true);

        md.openTypeName("Socket opened")
                .closeTypeName("Socket closed");
        md.customTypeNames(new String[]{"Read", "Write",});
        md.customOpenTypeNames(new String[]{"Socket", "SocketChannel"});
        md.eventType(EventKind.PRIMARY);
        // Each telemetry entry and sum group gets a one-element array naming the single type it
        // covers.
        int[] writeGroup = {WRITE_TYPE};
        int[] readGroup = {READ_TYPE};
        md.startTelemetryGroup("Invocation Count");
        md.addCountTelemetry("Write Operations", writeGroup, "wo", false);
        md.addCountTelemetry("Read Operations", readGroup, "ro", false);
        md.startTelemetryGroup("Throughput");
        md.addThroughputTelemetry("Write Throughput", writeGroup, "wt", false);
        md.addThroughputTelemetry("Read Throughput", readGroup, "rt", false);
        md.startTelemetryGroup("Open Sockets");
        md.addOpenControlObjectTelemetry("Recorded Open Sockets", "os");
        md.addSumGroup("read", readGroup);
        md.addSumGroup("write", writeGroup);
        return md;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Several hooks share an owner, e.g. both close methods use "close" and both single-buffer
        // and stream reads use "readInt", so one handler group serves the Socket and channel
        // variants. The connect hooks ask for exit parameter index 0, the SocketAddress in that
        // descriptor. socketWrite asks for no enter parameters and for exit parameter index 2.
        return new InterceptionMethod[]{
                new InterceptionDefinition(
                        SOCKET_CLASS,
                        "getInputStream", "()Ljava/io/InputStream;",
                        70656).setOwner("getStream"),
                new InterceptionDefinition(
                        SOCKET_CLASS,
                        "getOutputStream", "()Ljava/io/OutputStream;",
                        70656).setOwner("getStream"),
                new InterceptionDefinition(
                        SOCKET_CLASS,
                        "connect", "(Ljava/net/SocketAddress;I)V",
                        70912).setOwner("connect_0").setExitParameterIndices(new int[]{0}),
                new InterceptionDefinition(
                        SOCKET_CHANNEL_CLASS,
                        "connect", "(Ljava/net/SocketAddress;)Z",
                        70912).setOwner("connect_1").setExitParameterIndices(new int[]{0}),

                new InterceptionDefinition(
                        SOCKET_CLASS, "close", "()V",
                        70656).setOwner("close"),
                new InterceptionDefinition(
                        SOCKET_CHANNEL_CLASS, "implCloseSelectableChannel", "()V",
                        70656).setOwner("close"),

                new InterceptionDefinition(
                        SERVER_SOCKET_CLASS,
                        "accept", "()Ljava/net/Socket;",
                        70656).setOwner("socketAccept"),
                new InterceptionDefinition(
                        SERVER_SOCKET_CHANNEL_CLASS,
                        "accept", "()Ljava/nio/channels/SocketChannel;",
                        70656).setOwner("channelAccept"),

                new InterceptionDefinition(
                        SOCKET_INPUT_STREAM_CLASS,
                        "read", "([BII)I",
                        65536).setOwner("readInt"),
                new InterceptionDefinition(
                        SOCKET_OUTPUT_STREAM_CLASS,
                        "socketWrite", "([BII)V",
                        65536).setOwner("socketWrite").setEnterParameterIndices(new int[0]).setExitParameterIndices(new int[]{2}),
                new InterceptionDefinition(
                        SOCKET_CHANNEL_CLASS,
                        "write", "(Ljava/nio/ByteBuffer;)I",
                        65536).setOwner("writeInt"),
                new InterceptionDefinition(
                        SOCKET_CHANNEL_CLASS,
                        "write", "([Ljava/nio/ByteBuffer;II)J",
                        65536).setOwner("writeLong"),
                new InterceptionDefinition(
                        SOCKET_CHANNEL_CLASS,
                        "read", "(Ljava/nio/ByteBuffer;)I",
                        65536).setOwner("readInt"),
                new InterceptionDefinition(
                        SOCKET_CHANNEL_CLASS,
                        "read", "([Ljava/nio/ByteBuffer;II)J",
                        65536).setOwner("readLong"),
        };
    }

    public void onReadEnter(Class c, Object object) {
        recordEnter(object, READ_TYPE);
    }

    public void onReadExitLong(long count, Class c, Object object) {
        // The long count from the array-of-buffers read is narrowed to int before it reaches
        // recordExit.
        recordExit(object, READ_TYPE, (int)count);
    }

    public void onReadException(Throwable t, Class c, Object object) {
        // Discarding the pending payload means a failed call emits no event, and a later exit on
        // this thread finds nothing to pair with.
        clearState();
    }

    public void onWriteEnter(Class c, Object object) {
        recordEnter(object, READ_TYPE);
    }

    public void onReadExitInt(int count, Class c, Object object) {
        recordExit(object, READ_TYPE, count);
    }

    public void onWriteException(Throwable t, Class c, Object object) {
        clearState();
    }

    public void onChannelEnter(Class c, Object object) {
        recordEnter(object, WRITE_TYPE);
    }

    public void onWriteExitLong(long count, Class c, Object object) {
        recordExit(object, WRITE_TYPE, (int)count);
    }

    public void onChannelException(Throwable t, Class c, Object object) {
        clearState();
    }

    public void onChannelWriteEnter(Class c, Object object) {
        recordEnter(object, WRITE_TYPE);
    }

    public void onWriteExitInt(int count, Class c, Object object) {
        recordExit(object, WRITE_TYPE, count);
    }

    public void onChannelWriteException(Throwable t, Class c, Object object) {
        clearState();
    }

    public void onChannelReadEnter(Class c, Object object) {
        recordEnter(object, WRITE_TYPE);
    }

    public void onReadCount(Class c, Object object, int count) {
        recordExit(object, WRITE_TYPE, count);
    }

    public void onReadCountException(Throwable t, Class c, Object object, int count) {
        clearState();
    }

    /**
     * Stores one payload per thread, replacing any earlier one that never saw an exit. Its control
     * object id comes from getEventDescriptor for the socket object and the given type, and
     * fillTimingAndId stamps it with start timing.
     */
    private void recordEnter(Object obj, int type) {
        SocketState state = getState();
        if(state != null) {
            Object controlObjectId = contextImpl.getEventDescriptor(state.manager, obj, type, true);
            SocketPayload payload = new SocketPayload(controlObjectId);
            ProbeHandler.fillTimingAndId(contextImpl, payload);
            state.setPayload(payload);
        }
    }

    private void recordExit(Object obj, int type, int bytesTransferred) {
        SocketState state = getState();
        if(state != null) {
            // takePayload removes the payload, so an exit without a preceding enter, or a second
            // exit, emits nothing.
            BasePayloadInfo payload = state.takePayload();
            if(payload != null) {
                BaseProbeEvent evt = (BaseProbeEvent)contextImpl.createCustomEventWithPayload(state.manager, payload, type, obj);
                // The byte count is stored as the event's duration, with negative results clamped.
                // A read returning -1 at end of stream gives 0, and 512 bytes gives 512.
                evt.setDuration(bytesTransferred < 0 ? 0 : bytesTransferred);
                contextImpl.addEvent(evt);
                // The event is added before the payload's time is calculated and the payload is
                // recorded, both under the same manager.
                payload.calculateTime(contextImpl);
                contextImpl.recordPayload(state.manager, payload);
            }
        }
    }

    private void clearState() {
        SocketState state = getState();
        if(state != null) {
            state.payload = null;
        }
    }

    public void onServerSocketAccept(Object end, Class c, ServerSocket serverSocket) {
        // end is the accepted socket or channel. When it is null no event is created.
        if(end != null) {
            SocketState state = getState();
            if(state != null) {
                // The server's local address becomes the event name. An unbound server socket has
                // no local address, so the name stays null.
                SocketAddress localAddress = serverSocket.getLocalSocketAddress();
                String originalName = null;
                if(localAddress != null) {
                    originalName = localAddress.toString();
                }
                contextImpl.addEvent(contextImpl.createEventWithArgs(state.manager, originalName, end, 0, null));
            }
        }
    }

    public void onServerChannelAccept(Object end, Class c, ServerSocketChannel serverSocketChannel) {
        if(end != null) {
            SocketState state = getState();
            if(state != null) {
                ServerSocket serverSocket = serverSocketChannel.socket();
                String originalName = null;
                // Both the channel's socket and its local address are checked for null before
                // toString, which leaves the name null when either is missing.
                if(serverSocket != null && serverSocket.getLocalSocketAddress() != null) {
                    originalName = serverSocket.getLocalSocketAddress().toString();
                }
                contextImpl.addEvent(contextImpl.createEventWithArgs(state.manager, originalName, end, 1, null));
            }
        }
    }

    public void onSocketClose(Class c, Object object) {
        SocketState state = getState();
        if(state != null) {
            ProbeEvent evt = contextImpl.createProbeEventFor(state.manager, object);
            // A close event is added only when the created event carries a control object id above
            // zero.
            if(evt.getControlObjectId() > 0) {
                contextImpl.addEvent(evt);
            }
        }
    }

    /**
     * The port and the SocketAddress arrive as exit parameters of the connect hooks. The address
     * string is used as the event name and may be null.
     */
    public void onConnect(int port, Class c, Object object, SocketAddress socketAddress) {
        SocketState state = getState();
        if(state != null) {
            String remoteSocketAddress = null;
            if(socketAddress != null) {
                remoteSocketAddress = socketAddress.toString();
            }
            // only socket objects without a known control object get an open event
            if(contextImpl.getEventDescriptor(state.manager, object, -1, false) == null) {
                contextImpl.addEvent(contextImpl.createEventWithArgs(state.manager, remoteSocketAddress, object, port, null));
            }
        }
    }

    public void onCloseEvent(Object ignore, Class c, Object controlObject) {
        SocketState state = getState();
        if(state != null) {
            contextImpl.findStructure(ignore, controlObject);
        }
    }

    /**
     * Returns null when not recording or on threads named with the "_zendeno" prefix, so callers
     * must check for null and skip the profiler's own socket traffic.
     */
    private SocketState getState() {
        SocketState state = null;
        // If we're recording and the current thread is not a builtin ZendeNo thread, return the state
        // for the current thread. Otherwise return null.
        if(contextImpl.isRecording()) {
            state = stateLocal.get();
            // The flag is fixed when the thread's state is created, so renaming the thread later
            // does not change whether its calls are skipped.
            if(state.isZendeNoThread == false) {
                return state;
            }
            state = null;
        }
        return state;
    }

    protected static class SocketPayload extends BasePayloadInfo {
        private SocketPayload(Object controlObjectId) {
            super(controlObjectId);
        }

        @Override
        public int getType() {
            // A fixed type code for every socket payload, independent of READ_TYPE or WRITE_TYPE.
            return -11;
        }
    }

    private static class SocketState extends PayloadSlot<SocketPayload> {
        /**
         * Evaluated when stateLocal builds the state on the thread that first calls get, so it
         * reflects that thread's name at that moment.
         */
        private final boolean isZendeNoThread = Thread.currentThread().getName().startsWith("_zendeno");

        private SocketState(AbstractInterceptorProbe probe) {
            super(probe);
        }
    }
}
