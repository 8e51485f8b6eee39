/*
 * Hooks on servlet-side calls feed one ServletProbe2. A response status call reports its int
 * status on entry only. Service calls report the request on entry, then either a plain exit or the
 * thrown error.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.ServletProbe2;

/**
 * Static entry points for instrumented servlets, JSP pages, filters and response status calls.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM4Callee {

    public static ServletProbe2 probe;

    public static void __ejt_i_enter_status(Class type, Object me, int status) throws Throwable {
        ServletProbe2 probe;
        if ((probe = PM4Callee.probe) == null) return;
        try {
            // The status stays a primitive int, so no boxing happens before the probe gets it.
            probe.onSetStatus(type, me, status);
        } catch (Throwable t) {
            // Whatever the probe throws goes to handleThrowable rather than straight out of this
            // hook.
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_service(Class type, Object me, Object request) throws Throwable {
        ServletProbe2 probe;
        if ((probe = PM4Callee.probe) == null) return;
        try {
            // The request is passed untyped; the probe decides how to read it.
            probe.onServiceEnter(type, me, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_service(Class type) throws Throwable {
        ServletProbe2 probe;
        if ((probe = PM4Callee.probe) == null) return;
        try {
            probe.onServiceExit(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_service(Throwable error, Class type) throws Throwable {
        ServletProbe2 probe;
        if ((probe = PM4Callee.probe) == null) return;
        try {
            probe.onServiceFailure(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
