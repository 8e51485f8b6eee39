/*
 * Connects instrumented web-service client and server methods to one replaceable WebServiceProbe
 * through static hooks. Each hook runs at a method's entry, at its normal exit or when it throws.
 * Every hook reads the shared probe field once, returns if it is null, and otherwise makes one
 * probe call inside a try that hands any Throwable to that same probe's handleThrowable. Enter
 * hooks pass the instrumented class, the receiver and some arguments. The exit and exception hooks
 * of each method call the same probe method, so the probe gets one ending call whether the method
 * returns or throws.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.WebServiceProbe;
import java.lang.reflect.Method;

/**
 * Static entry points for instrumented JAX-WS clients (proxies and dispatches of the JDK, the reference implementation, Axis2 and CXF) and the JDK's HTTP server endpoint.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM33Callee {

    /**
     * Shared by every hook in this class and read without a lock; null makes each hook return at
     * once. Installing or clearing it between an enter hook and its exit hook leaves the probe
     * with an unmatched call.
     */
    public static WebServiceProbe probe;

    /**
     * Exit hook for createDispatch: passes the port argument, the class and the receiver to
     * afterServiceInit.
     */
    public static void __ejt_i_exit_createDispatch(Object port, Class type, Object me) throws Throwable {
        WebServiceProbe probe;
        // Copying the field into a local once keeps the null check, the probe call and
        // handleThrowable on one instance, so another thread setting the field to null cannot
        // cause a NullPointerException here.
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterServiceInit(port, type, me);
        } catch (Throwable t) {
            // Only Throwables from the probe call land here, never the instrumented method's own
            // error. The hook itself rethrows nothing, so whether anything escapes depends on
            // handleThrowable.
            probe.handleThrowable(t);
        }
    }

    /**
     * Same as the createDispatch exit hook, but it also forwards serviceInterface through
     * afterServiceInitLinked, so the probe receives the interface alongside the port.
     */
    public static void __ejt_i_exit_getPort(Object port, Class type, Object me, Class serviceInterface) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterServiceInitLinked(port, type, me, serviceInterface);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Enter hook for executeHttp: injectRequestHeader receives the httpMethod argument before the
     * instrumented call goes on.
     */
    public static void __ejt_i_enter_executeHttp(Class type, Object me, Object httpMethod) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.injectRequestHeader(type, me, httpMethod);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Server-side enter hook: the exchange goes to enterRequestHeaders. Both endings call
     * createContext with only the class, so the exchange reaches the probe only at entry.
     */
    public static void __ejt_i_enter_handle(Class type, Object me, Object exchange) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.enterRequestHeaders(type, me, exchange);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_handle(Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.createContext(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The error is not forwarded, so a failed handle ends through the same createContext call as a
     * normal return.
     */
    public static void __ejt_i_exception_handle(Throwable error, Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.createContext(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * addHeader has only an enter hook. injectHeaderAdd gets the class and receiver and no header
     * values.
     */
    public static void __ejt_i_enter_addHeader(Class type, Object me) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.injectHeaderAdd(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The method argument is cast to java.lang.reflect.Method: a null passes through. A value of
     * any other type throws ClassCastException inside the try, goes to handleThrowable, and
     * beforeMethodCall does not run.
     */
    public static void __ejt_i_enter_invocationHandler(Class type, Object me, Object proxy, Object method) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.beforeMethodCall(type, me, proxy, (Method) method);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invocationHandler(Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterMethodCall(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Drops the error and calls afterMethodCall, exactly like the normal-exit hook above.
     */
    public static void __ejt_i_exception_invocationHandler(Throwable error, Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterMethodCall(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * invoke, invokeOneWay and invokeAsync share beforeNamedCall and afterNamedCall, so the
     * literal name is all that tells the probe which one ran. Each method's three hooks repeat the
     * same literal; for example, every invokeAsync hook passes "invokeAsync".
     */
    public static void __ejt_i_enter_invoke_invoke(Class type, Object me) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.beforeNamedCall("invoke", type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invoke_invoke(Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterNamedCall("invoke", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_invoke_invoke(Throwable error, Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterNamedCall("invoke", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invoke_invokeOneWay(Class type, Object me) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.beforeNamedCall("invokeOneWay", type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invoke_invokeOneWay(Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterNamedCall("invokeOneWay", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_invoke_invokeOneWay(Throwable error, Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterNamedCall("invokeOneWay", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invoke_invokeAsync(Class type, Object me) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.beforeNamedCall("invokeAsync", type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invoke_invokeAsync(Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterNamedCall("invokeAsync", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_invoke_invokeAsync(Throwable error, Class type) throws Throwable {
        WebServiceProbe probe;
        if ((probe = PM33Callee.probe) == null) return;
        try {
            probe.afterNamedCall("invokeAsync", type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
