/*
 * Instruments Java RMI on both ends of a call by hooking the JDK's RMI transport classes, with one
 * thread-local call stack per thread. On the client, beforeInvoke pushes a CallRecord.
 * setConnection, consumeTracking and writeCallHeader update that record while the call runs, and
 * afterInvoke pops it and records its payload. On the server, onCallStart pushes an
 * InvocationState that recordCalledMethod, readCallHeader and onCallException fill in; onCallEnd
 * pops it, passes it to the CallRecorder and leaves any interception method it entered.
 * wrapRemoteOutput and wrapRemoteInput put ZendeNo stream wrappers into a call's still-empty
 * stream fields, and the header methods then recognise those wrappers by type.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.errors.ProbeWriteException;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.InterceptionMethodDescriptor;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Reflection.FieldAccess;
import com.zendeno.agent.util.Reflection.FieldAccessor;
import com.zendeno.agent.util.collections.CallStack;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.Remote;

import sun.rmi.transport.Connection;
import sun.rmi.transport.ZendeNoConnectionInputStream;
import sun.rmi.transport.ZendeNoConnectionOutputStream;
import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPConnection;

public class RmiProbe extends AbstractInterceptorProbe {
    /**
     * Buffer size that the no-argument constructor passes to the stream wrappers.
     */
    private static final int DEFAULT_OFFSET = -24;
    public static final int MAGIC_NUMBER = -259487595;
    /**
     * Operation types, used as telemetry filters, as positions in customTypeNames and as the
     * argument to getOperationName: 0 is the client side and 1 the server side.
     */
    private static final int FLAG_CLIENT = 0;
    private static final int FLAG_SERVER = 1;

    /**
     * Internal class names in slash form, matching the JVM descriptors used in
     * getInterceptionMethods.
     */
    private static final String STREAM_REMOTE_CALL_CLASS = "sun/rmi/transport/StreamRemoteCall";
    public static final String UNICAST_REF_CLASS = "sun/rmi/server/UnicastRef";
    private static final String UNICAST_SERVER_REF_CLASS = "sun/rmi/server/UnicastServerRef";
    private static final String TCP_CONNECTION_CLASS = "sun/rmi/transport/tcp/TCPConnection";
    public static final String INVOKE_METHOD = "invoke";

    /**
     * Server-side state for one dispatched call, pushed by onCallStart. handled is set only when
     * the call's input stream is a ZendeNoConnectionInputStream, and recordCalledMethod,
     * onCallException and readCallHeader write only into a handled state. interceptionId stays 0
     * until readCallHeader enters an interception method.
     */
    public static class InvocationState {
        public boolean handled;
        public long interceptionId;
        public long startTime;
        public Method method;
        public CallPayload payload;
        public Throwable error;
    }

    /**
     * Per-thread stack of in-flight client CallRecords and server InvocationStates, plus the
     * StreamAccessors cached by readCallHeader. Nested calls on one thread stack up, and every
     * handler looks only at the top entry.
     */
    public static class CallState extends ManagedContext {
        CallStack<Object> stack = new CallStack<Object>();
        StreamAccessors streamAccessors;

        public CallState(AbstractInterceptorProbe probe) {
            super(probe);
        }
    }

    /**
     * Timing and id are filled in at construction, which happens in beforeInvoke on the client and
     * in the recorder's beforeCall on the server.
     */
    private static class CallPayload extends BasePayloadInfo {
        public CallPayload(ProbeContext2 contextImpl, String operationName) {
            super(contextImpl, operationName);
            ProbeHandler.fillTimingAndId(contextImpl, this);
        }

        @Override
        public int getType() {
            return -32;
        }
    }

    /**
     * Client-side state for one UnicastRef.invoke. setConnection sets tracking and consumeTracking
     * clears it. writeCallHeader sets callSite, and a non-null callSite makes afterInvoke exit the
     * call site.
     */
    public static class CallRecord {
        boolean tracking;
        Connection connection;
        CallPayload payload;
        public ProbeHandler.CallSite callSite;
    }

    /**
     * Reflective accessors for TCPConnection's in and socket fields. usable is false if either
     * field is missing, and getTcpAccessors then returns null.
     */
    private static class TcpAccessors {
        final FieldAccessor inField = FieldAccess.findField(TCPConnection.class, "in");
        final FieldAccessor socketField = FieldAccess.findField(TCPConnection.class, "socket");
        final boolean usable = inField.field != null && socketField.field != null;
    }

    /**
     * Reflective accessors for StreamRemoteCall's in, out and conn fields. All three must be found
     * for usable to be true.
     */
    private static class StreamAccessors {
        final FieldAccessor inField = FieldAccess.findField(StreamRemoteCall.class, "in");
        final FieldAccessor outField = FieldAccess.findField(StreamRemoteCall.class, "out");
        final FieldAccessor connField = FieldAccess.findField(StreamRemoteCall.class, "conn");
        final boolean usable = inField.field != null &&
                outField.field != null &&
                connField.field != null;
    }


    /**
     * Shared by all probe instances and built lazily by getTcpAccessors and getStreamAccessors.
     * Threads that race may each build an instance, and the last write is the one kept.
     */
    private static volatile TcpAccessors tcpAccessors;
    private static volatile StreamAccessors streamAccessors;

    /**
     * Hook for server-side recording. readCallHeader calls beforeCall once the called method is
     * known, and onCallEnd calls afterCall for every InvocationState it pops.
     */
    public static interface CallRecorder {
        void beforeCall(ProbeThreadManager manager, InvocationState invocationState);
        void afterCall(ProbeThreadManager manager, InvocationState invocationState);
    }

    /**
     * beforeCall builds a server payload named as the operation name plus Class.method, but only
     * while recording with recordServer on. afterCall records whatever payload beforeCall left,
     * which is still null if beforeCall never ran or made no payload.
     */
    public class DefaultRecorder implements CallRecorder {
        public void beforeCall(ProbeThreadManager manager, InvocationState invocationState) {
            if (contextImpl.isRecording() && recordServer) {
                invocationState.payload = new CallPayload(contextImpl, metaData.getOperationName(FLAG_SERVER) + describeMethod(invocationState.method));
            }
        }

        public void afterCall(ProbeThreadManager manager, InvocationState invocationState) {
            recordPayload(manager, invocationState.payload);
        }
    }

    /**
     * One CallState per thread, created on first access.
     */
    private final ThreadLocal<CallState> callStates = new ThreadLocal<CallState>() {
        @Override
        protected CallState initialValue() {
            return new CallState(RmiProbe.this);
        }
    };
    private final CallRecorder recorder;
    private final int bufferSize;
    /**
     * These start disabled and are replaced from an RmiProbeConfig in setConfiguration. splitMode
     * is read only through getSplitMode.
     */
    private boolean recordClient = false;
    private boolean recordServer = false;
    private int splitMode = 1;

    public RmiProbe() {
        recorder = new DefaultRecorder();
        bufferSize = DEFAULT_OFFSET;
    }

    public RmiProbe(CallRecorder recorder, int bufferSize) {
        this.recorder = recorder;
        this.bufferSize = bufferSize;
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Telemetry is filtered by operation type: call counts and average durations for client
        // (0) and server (1). customTypeNames lists the two types in that same order.
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("RMI")
                .payload(true)
                .events(true)
                .telemetry(true);
        metaData.addCountTelemetry("Client Calls", new int[] { FLAG_CLIENT }, "cc", true);
        metaData.addCountTelemetry("Server Calls", new int[] { FLAG_SERVER }, "sc", true);
        metaData.addAverageDurationTelemetry("Average Client Call Duration", new int[] { FLAG_CLIENT }, "cd", false);
        metaData.addAverageDurationTelemetry("Average Server Call Duration", new int[] { FLAG_SERVER }, "sd", false);
        metaData.customTypeNames(new String[] { "Client Call", "Server Call" });
        metaData.formatPayloadOperation(true);
        return metaData;
    }

    /**
     * Keeps the exception thrown by the server call on the top InvocationState. Nothing is kept if
     * the top is a client record or the call was not handled.
     */
    public void onCallException(Class completionStatus, Object stream, Throwable e) {
        CallStack<Object> stack = getCallState().stack;
        if (!stack.isEmpty() && stack.peek() instanceof InvocationState) {
            InvocationState invocationState = (InvocationState)stack.peek();
            if (invocationState.handled) {
                invocationState.error = e;
            }
        }
    }

    /**
     * Stores the dispatched Method on the top handled InvocationState so that readCallHeader can
     * name the payload. Values that are not a Method are ignored.
     */
    public void recordCalledMethod(Class ref, Object remoteObject, Object method) {
        if (method instanceof Method) {
            CallStack<Object> stack = getCallState().stack;
            if (!stack.isEmpty() && stack.peek() instanceof InvocationState) {
                InvocationState invocationState = (InvocationState) stack.peek();
                if (invocationState.handled) {
                    invocationState.method = (Method) method;
                }
            }
        }
    }

    public CallState getCallState() {
        return callStates.get();
    }

    /**
     * Makes sure that a reusable TCP connection reads through a PushbackInputStream.
     */
    public void ensurePushbackInput(Class ref, Object conn) throws IOException {
        TcpAccessors tcpAccessors = getTcpAccessors(conn);
        // Only an object whose class is exactly TCPConnection, with usable accessors, is touched,
        // and only while it reports itself reusable.
        if (tcpAccessors != null && ((TCPConnection)conn).isReusable()) {
            InputStream is = (InputStream)tcpAccessors.inField.get(conn);
            // If the connection has not opened its input yet, a buffered socket stream is built
            // here so that it can be wrapped.
            if (is == null) {
                is = new BufferedInputStream(((Socket)tcpAccessors.socketField.get(conn)).getInputStream());
            }
            // When in is already a PushbackInputStream it is left as is, so repeated calls never
            // nest wrappers.
            if (!(is instanceof PushbackInputStream)) {
                PushbackInputStream pushback = new PushbackInputStream(is);
                tcpAccessors.inField.set(conn, pushback);
            }
        }
    }

    /**
     * Called when a client remote method is invoked through UnicastRef.invoke.
     */
    public void beforeInvoke(Class ref, Object remoteObject, Object method, Method operationName) {
        // The class inspected is that of the method argument. The reflected Method used to name
        // the payload arrives in operationName.
        Class<?> clazz = method.getClass();
        // When reserve returns true for this class under key 10, a store happens only if exactly
        // one implemented interface is not java.rmi.Remote. A class implementing Remote and Foo
        // stores Foo's name; one implementing Foo and Bar stores nothing.
        if (contextImpl.getRecorderDescriptor().reserve(clazz, 10)) {
            Class<?> foundClass = null;
            int classCount = 0;
            for (Class<?> clazz2 : clazz.getInterfaces()) {
                if (!clazz2.getName().equals(Remote.class.getName())) {
                    foundClass = clazz2;
                    ++classCount;
                }
            }
            if (classCount == 1) {
                contextImpl.getRecorderDescriptor().store(clazz, clazz.getName(), foundClass.getName(), 10);
            }
        }
        // The CallRecord is pushed even when no payload is made, so the pop in afterInvoke stays
        // paired with this push.
        CallRecord callRecord = new CallRecord();
        if (contextImpl.isRecording() && recordClient) {
            callRecord.payload = new CallPayload(contextImpl, metaData.getOperationName(FLAG_CLIENT) + describeMethod(operationName));
        }
        getCallState().stack.push(callRecord);
    }

    /**
     * Called after a client remote method has been invoked through UnicastRef.invoke.
     */
    public void afterInvoke(Class ref) {
        CallState callState = getCallState();
        CallStack<Object> stack = callState.stack;
        // Pops the top entry whatever it is; an entry that is not a CallRecord is dropped without
        // recording anything.
        if (!stack.isEmpty()) {
            Object o = stack.pop();
            if (o instanceof CallRecord) {
                CallRecord callRecord = (CallRecord)o;
                // The call site is exited only if writeCallHeader entered one.
                if (callRecord.callSite != null) {
                    callState.manager.exitCallSite();
                }
                recordPayload(callState.manager, callRecord.payload);
            }
        }
    }

    public void onCallStart(Class completionStatus, Object ref, Object remoteClass, Object call) {
        // Reserves the remote object's class under key 11; unlike in beforeInvoke, the result is
        // not used.
        contextImpl.getRecorderDescriptor().reserve(remoteClass.getClass(), 11);
        InvocationState invocationState = new InvocationState();
        // The call counts as handled only when its input stream was wrapped as a
        // ZendeNoConnectionInputStream. An IOException from getInputStream leaves the call
        // unhandled.
        if (call instanceof StreamRemoteCall) {
            StreamRemoteCall remoteCall = (StreamRemoteCall)call;
            try {
                ObjectInput input = remoteCall.getInputStream();
                if (input instanceof ZendeNoConnectionInputStream) {
                    ((ZendeNoConnectionInputStream)input).handleNextCall();
                    invocationState.handled = true;
                }
            } catch (IOException e) {
                // ignore
            }
        }
        // Pushed even for unhandled calls, so that onCallEnd always has an entry to pop.
        getCallState().stack.push(invocationState);
    }

    public void onCallEnd(Class conn) {
        CallState callState = getCallState();
        CallStack<Object> stack = callState.stack;
        if (!stack.isEmpty()) {
            Object o = stack.pop();
            if (o instanceof InvocationState) {
                InvocationState invocationState = (InvocationState)o;
                // afterCall runs for every popped state, handled or not. The interception method
                // is exited only if readCallHeader entered one and stored a non-zero id.
                recorder.afterCall(callState.manager, invocationState);
                if (invocationState.interceptionId != 0) {
                    callState.manager.exitInterceptionMethod(invocationState.interceptionId, null);
                }
            }
        }
    }

    /**
     * Hook points, each given by internal class name, method name and JVM descriptor. The enter
     * parameter indices pick arguments by position: 0 and 1 on UnicastRef.invoke are the Remote
     * proxy and the Method.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "<init>", "(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V", 6144)
                    .setOwner("init")
                    .setEnterParameterIndices(0,2),
                new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "getOutputStream", "(Z)Ljava/io/ObjectOutput;", 6144)
                    .setOwner("getOutputStream")
                    .setEnterParameterIndices(0),
                new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "getInputStream", "()Ljava/io/ObjectInput;", 6144)
                    .setOwner("getInputStream"),
                new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "releaseInputStream", "()V", 6146)
                    .setOwner("releaseInputStream"),
               new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "executeCall", "()V", 6144)
                    .setOwner("executeCall"),
                new InterceptionDefinition(UNICAST_REF_CLASS, INVOKE_METHOD, "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;", 16642)
                    .setOwner("invoke")
                    .setEnterParameterIndices(0,1),
                new InterceptionDefinition(UNICAST_SERVER_REF_CLASS, "dispatch", "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V", 16640)
                    .setOwner("dispatch")
                    .setEnterParameterIndices(0, 1),
                new InterceptionDefinition(TCP_CONNECTION_CLASS, "getInputStream", "()Ljava/io/InputStream;", 6144)
                    .setOwner("tcpGetInputStream"),
                new InterceptionDefinition(UNICAST_SERVER_REF_CLASS, "logCall", "(Ljava/rmi/Remote;Ljava/lang/Object;)V", 6144)
                    .setOwner("logCall")
                    .setEnterParameterIndices(1),
                new InterceptionDefinition(UNICAST_SERVER_REF_CLASS, "logCallException", "(Ljava/lang/Throwable;)V", 6144)
                    .setOwner("logCallException")
                    .setEnterParameterIndices(0),
        };
    }

    @Override
    protected boolean isAnnotatePayload(int operationType) {
        // Only client calls (type 0) are annotated.
        return operationType == FLAG_CLIENT;
    }

    public int getSplitMode() {
        return splitMode;
    }

    /**
     * Returns the top CallRecord's tracking flag ANDed with isTracking(), then clears the flag, so
     * only the first caller for a record can get true. Returns false when the top entry is not a
     * CallRecord.
     */
    public boolean consumeTracking() {
        boolean tracking = false;
        CallStack<Object> stack = getCallState().stack;
        if (!stack.isEmpty() && stack.peek() instanceof CallRecord) {
            CallRecord callRecord = (CallRecord)stack.peek();
            tracking = callRecord.tracking && isTracking();
            callRecord.tracking = false;
        }
        return tracking;
    }

    /**
     * An operation value of -1 turns tracking on for the top CallRecord, and any other value turns
     * it off. The connection is kept either way.
     */
    public void setConnection(Class exp, Object streamRemoteCall, Connection conn, int operation) {
        CallStack<Object> stack = getCallState().stack;
        if (!stack.isEmpty() && stack.peek() instanceof CallRecord) {
            CallRecord callRecord = (CallRecord) stack.peek();
            callRecord.connection = conn;
            callRecord.tracking = (operation == -1);
        }
    }

    /**
     * Installs a ZendeNoConnectionOutputStream only when accessors exist, the connection is a
     * reusable TCPConnection and out is still null. An already created output stream is never
     * replaced.
     */
    public void wrapRemoteOutput(Class completionStatus, Object streamRemoteCall, boolean prepareMessageH) throws IOException {
        StreamAccessors accessors = getStreamAccessors(streamRemoteCall);
        Connection conn;
        if (accessors != null &&
                (conn = getConnection(accessors, streamRemoteCall)) != null &&
                (DataOutput)accessors.outField.get(streamRemoteCall) == null) {
            // Wrap stream if not yet created
            ZendeNoConnectionOutputStream out = new ZendeNoConnectionOutputStream(this, conn, prepareMessageH, bufferSize);
            accessors.outField.set(streamRemoteCall, out);
        }
    }

    /**
     * Installs a ZendeNoConnectionInputStream under the same conditions as wrapRemoteOutput, and
     * only into an in field that is still null.
     */
    public void wrapRemoteInput(Class completionStatus, Object streamRemoteCall) throws IOException {
        StreamAccessors accessors = getStreamAccessors(streamRemoteCall);
        Connection conn;
        if (accessors != null &&
                (conn = getConnection(accessors, streamRemoteCall)) != null &&
                (DataInput)accessors.inField.get(streamRemoteCall) == null) {
            // Wrap stream if not yet created
            ZendeNoConnectionInputStream in = new ZendeNoConnectionInputStream(conn, this, bufferSize);
            accessors.inField.set(streamRemoteCall, in);
        }
    }

    /**
     * Called on the server side to read the call header.
     * @param streamRemoteCall expected to be a StreamRemoteCall
     */
    public void readCallHeader(Class ref, Object streamRemoteCall) throws IOException {
        CallState callState = getCallState();
        CallStack<Object> stack = callState.stack;
        if (!stack.isEmpty() && stack.peek() instanceof InvocationState) {
            InvocationState invocationState = (InvocationState)stack.peek();
            if (invocationState.handled) {
                // Accessors are cached per thread on first use. A null result leaves the cache
                // empty, so the lookup is tried again on the next call.
                StreamAccessors accessors = callState.streamAccessors;
                if (accessors == null) {
                    accessors = getStreamAccessors(streamRemoteCall);
                    callState.streamAccessors = accessors;
                }
                if (accessors != null) {
                    ObjectInput in = (ObjectInput)accessors.inField.get(streamRemoteCall);
                    if (in instanceof ZendeNoConnectionInputStream) {
                        // The splitting value read from the header decides what is entered: a
                        // String always, a descriptor only while tracking, anything else nothing.
                        // Because of the zero-id check, only the first header read in a call can
                        // enter an interception method.
                        Object splitting = ((ZendeNoConnectionInputStream)in).readSplitting();
                        if (invocationState.interceptionId == 0) {
                            if (splitting instanceof String) {
                                invocationState.interceptionId = callState.manager.enterInterceptionMethod((String)splitting);
                            } else if (splitting instanceof InterceptionMethodDescriptor) {
                                if (isTracking()) {
                                    invocationState.interceptionId = callState.manager.enterInterceptionMethod((InterceptionMethodDescriptor)splitting);
                                }
                            }
                        }
                        // The payload name needs the Method from recordCalledMethod, so beforeCall
                        // is skipped until that method is known.
                        if (invocationState.method != null) {
                            recorder.beforeCall(callState.manager, invocationState);
                        }
                    }
                }
            }
        }
    }

    public void writeCallHeader(Class completionStatus, StreamRemoteCall streamRemoteCall)
        throws IOException, ProbeWriteException {

        CallState callState = getCallState();
        CallStack<Object> stack = callState.stack;
        // The header is written only for a client call whose output stream is a wrapper. The call
        // site it returns is kept on the top CallRecord for afterInvoke to exit.
        if (!stack.isEmpty() && stack.peek() instanceof CallRecord) {
            ObjectOutput out = ((StreamRemoteCall)streamRemoteCall).getOutputStream();
            if (out instanceof ZendeNoConnectionOutputStream) {
                ZendeNoConnectionOutputStream jOut = (ZendeNoConnectionOutputStream)out;
                try {
                    ((CallRecord)stack.peek()).callSite = jOut.writeAndEnterCallSite(callState.manager);
                } catch (IOException e) {
                    // A write failure reaches the caller as a MarshalException wrapped in a
                    // ProbeWriteException.
                    throw new ProbeWriteException(new MarshalException("Error sending header", e));
                }
            }
        }
    }

    /**
     * For example, a method run declared in com.example.Svc gives com.example.Svc.run.
     */
    private String describeMethod(Method method) {
        return method.getDeclaringClass().getName() + "." +
                method.getName();
    }

    /**
     * Returns conn only when it is exactly a TCPConnection with usable accessors and is reusable.
     * Otherwise it returns null, and the wrap methods leave the call alone.
     */
    private Connection getConnection(StreamAccessors accessors, Object streamRemoteCall) {
        Connection conn = (Connection)accessors.connField.get(streamRemoteCall);
        TcpAccessors tcpAccessors = getTcpAccessors(conn);
        if (tcpAccessors != null &&
                conn.isReusable()) {
            return conn;
        }
        return null;
    }

    /**
     * Exact class match only: subclasses of StreamRemoteCall get null, and so does every instance
     * when the fields could not be found.
     */
    private StreamAccessors getStreamAccessors(Object streamRemoteCall) {
        if (streamRemoteCall == null) return null;
        Class<?> clazz = streamRemoteCall.getClass();
        if (clazz.equals(StreamRemoteCall.class)) {
            StreamAccessors instance = streamAccessors;
            if (instance == null) {
                instance = new StreamAccessors();
                streamAccessors = instance;
            }
            if (instance.usable) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Exact class match only: subclasses of TCPConnection get null, and so does every instance
     * when its fields could not be found.
     */
    private TcpAccessors getTcpAccessors(Object conn) {
        if (conn == null) return null;

        Class<?> clazz = conn.getClass();
        if (clazz.equals(TCPConnection.class)) {
            TcpAccessors instance = tcpAccessors;
            if (instance == null) {
                instance = new TcpAccessors();
                tcpAccessors = instance;
            }
            if (instance.usable) {
                return instance;
            }
        }
        return null;
    }

    @Override
    public void setConfiguration(XmlProbeBase config, ProbeCallback probeCallback, boolean report) {
        // The flags change only for an RmiProbeConfig; any other config type leaves recordClient,
        // recordServer and splitMode as they were.
        super.setConfiguration(config, probeCallback, report);
        if (config instanceof RmiProbeConfig) {
            RmiProbeConfig rmiConfig = (RmiProbeConfig)config;
            recordClient = rmiConfig.isRecordClient();
            recordServer = rmiConfig.isRecordServer();
            splitMode = rmiConfig.getSplitMode();
        }
    }
}
