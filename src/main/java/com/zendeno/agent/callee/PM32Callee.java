/*
 * Routes instrumented RMI calls on both client and server to one RmiProbe held in a static field.
 * The hooks cover connection setup with an operation number, wrapping of output and input streams,
 * and writing or reading a call header. They also cover method invoke and dispatch, and logging of
 * called methods and call exceptions. Only invoke and dispatch have exit and exception hooks. Each
 * hook reads the field once into a local, returns while it is null, and sends any Throwable raised
 * inside the try, including a failed cast, to that probe's handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.RmiProbe;
import java.lang.reflect.Method;

/**
 * Static entry points for instrumented RMI client and server calls. The call header is written when the client executes the call and read when the server releases the call's input, both after the arguments.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM32Callee {

    /**
     * Null keeps every RMI hook inert; this class never assigns it.
     */
    public static RmiProbe probe;

    /**
     * The connection is cast to sun.rmi.transport.Connection inside the try. An object of another
     * type therefore raises ClassCastException, which goes to handleThrowable like any probe
     * failure. The operation int is passed through unchanged.
     */
    public static void __ejt_i_enter_init(Class type, Object me, Object connection, int operation) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.setConnection(type, me, (sun.rmi.transport.Connection) connection, operation);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The resultStream flag is forwarded as given, so the probe can tell which kind of output
     * stream is being requested.
     */
    public static void __ejt_i_enter_getOutputStream(Class type, Object me, boolean resultStream) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.wrapRemoteOutput(type, me, resultStream);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_getInputStream(Class type, Object me) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.wrapRemoteInput(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The header read is tied to releaseInputStream rather than getInputStream, which only
     * triggers wrapRemoteInput.
     */
    public static void __ejt_i_enter_releaseInputStream(Class type, Object me) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.readCallHeader(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The receiver is cast to sun.rmi.transport.StreamRemoteCall inside the try, so a mismatched
     * receiver ends in handleThrowable instead of reaching writeCallHeader.
     */
    public static void __ejt_i_enter_executeCall(Class type, Object me) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.writeCallHeader(type, (sun.rmi.transport.StreamRemoteCall) me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The method object is cast to java.lang.reflect.Method inside the try, while remote is passed
     * uncast.
     */
    public static void __ejt_i_enter_invoke(Class type, Object me, Object remote, Object method) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.beforeInvoke(type, me, remote, (Method) method);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invoke(Class type) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.afterInvoke(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A thrown exception ends the invocation through the same afterInvoke as a normal return. The
     * error parameter is not passed to the probe.
     */
    public static void __ejt_i_exception_invoke(Throwable error, Class type) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.afterInvoke(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_dispatch(Class type, Object me, Object remote, Object call) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.onCallStart(type, me, remote, call);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_dispatch(Class type) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.onCallEnd(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Like invoke, a failed dispatch ends through the same onCallEnd as a normal one, without the
     * error.
     */
    public static void __ejt_i_exception_dispatch(Throwable error, Class type) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.onCallEnd(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Only the receiver is passed, to ensurePushbackInput.
     */
    public static void __ejt_i_enter_tcpGetInputStream(Class type, Object me) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.ensurePushbackInput(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Here the method arrives as Object and is forwarded uncast, unlike the invoke hook, which
     * casts it.
     */
    public static void __ejt_i_enter_logCall(Class type, Object me, Object method) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.recordCalledMethod(type, me, method);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The Throwable here is an argument of the instrumented call, so it comes after the receiver.
     * In the exception hooks above, the error comes first.
     */
    public static void __ejt_i_enter_logCallException(Class type, Object me, Throwable exception) throws Throwable {
        RmiProbe probe;
        if ((probe = PM32Callee.probe) == null) return;
        try {
            probe.onCallException(type, me, exception);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
