/*
 * Routes hooks from instrumented remote-call client and server methods to one
 * RemoteInvocationProbe kept in a shared static field. Each hook reads the field once, returns if
 * it is null, and otherwise makes a single probe call guarded by a try whose Throwable goes to
 * that probe's handleThrowable. Most methods are hooked in enter, exit and exception triples. The
 * exit and exception hooks of a triple make the same probe call without the error, so an end call
 * follows the enter call whether the method returns or throws, as long as the probe stays
 * installed.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.intercept.RemoteInvocationProbe;

/**
 * Static entry points for instrumented WebLogic and JBoss remote EJB calls; the client owner's suffix is the call site's method name.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM34Callee {

    /**
     * Read separately by every hook with no lock. Replacing it while a call is running can send
     * the two halves of that call to different probes, or drop the ending altogether.
     */
    public static RemoteInvocationProbe probe;

    /**
     * A lone enter hook with no exit or exception partner: propagateAbbrev receives the abbrevs
     * argument together with the class and receiver.
     */
    public static void __ejt_i_enter_wlWriteMsgAbbrevs(Class type, Object me, Object abbrevs) throws Throwable {
        RemoteInvocationProbe probe;
        // Reading the field into a local once means a concurrent reset to null cannot strike
        // between the check and the probe call.
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.propagateAbbrev(type, me, abbrevs);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The sendOneWay, sendReceive and sendAsync triples share enterCallSite2 and exitCallSite2 and
     * differ only by the literal name. Each triple repeats its own name in all three hooks.
     */
    public static void __ejt_i_enter_client_sendOneWay(Class type, Object me) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.enterCallSite2("sendOneWay", type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendOneWay(Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitCallSite2("sendOneWay", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The error is dropped, so this call gives the probe no way to tell a failed sendOneWay from
     * one that returned.
     */
    public static void __ejt_i_exception_client_sendOneWay(Throwable error, Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitCallSite2("sendOneWay", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_sendReceive(Class type, Object me) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.enterCallSite2("sendReceive", type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendReceive(Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitCallSite2("sendReceive", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_client_sendReceive(Throwable error, Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitCallSite2("sendReceive", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_sendAsync(Class type, Object me) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.enterCallSite2("sendAsync", type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendAsync(Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitCallSite2("sendAsync", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_client_sendAsync(Throwable error, Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitCallSite2("sendAsync", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Server-side entry: the request argument goes to enterRemoteCall. Both endings call
     * exitRemoteCall with only the class.
     */
    public static void __ejt_i_enter_wlServer(Class type, Object me, Object request) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.enterRemoteCall(type, me, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wlServer(Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitRemoteCall(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_wlServer(Throwable error, Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitRemoteCall(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Enter calls suppress and both endings call resume, so a lookup that throws reaches resume
     * just as one that returns. The pairing depends on the probe staying installed from enter to
     * end.
     */
    public static void __ejt_i_enter_wlLookup(Class type, Object me) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.suppress(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wlLookup(Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.resume(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_wlLookup(Throwable error, Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.resume(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Client-side enter hook: the context argument goes to injectContext before the call runs.
     * Both endings call exitProcessing.
     */
    public static void __ejt_i_enter_jbClient(Class type, Object me, Object context) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.injectContext(type, me, context);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbClient(Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitProcessing(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_jbClient(Throwable error, Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitProcessing(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The arguments array is handed whole to enterFromAbbrevs. This hook neither copies it nor
     * checks it for null or for its length.
     */
    public static void __ejt_i_enter_jbServer(Class type, Object me, Object[] arguments) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.enterFromAbbrevs(type, me, arguments);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbServer(Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitRemoteRequest(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A failing server request ends through exitRemoteRequest, the same call as the normal exit,
     * with the error dropped.
     */
    public static void __ejt_i_exception_jbServer(Throwable error, Class type) throws Throwable {
        RemoteInvocationProbe probe;
        if ((probe = PM34Callee.probe) == null) return;
        try {
            probe.exitRemoteRequest(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
