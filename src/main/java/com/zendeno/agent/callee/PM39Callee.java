/*
 * Hooks around MBean server creation report the entry, the created server or the failure to one
 * MBeanServerInterceptor. The exit hook receives the returned server and the exception hook
 * receives the thrown error.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.intercept.MBeanServerInterceptor;

import javax.management.MBeanServer;

/**
 * Static entry points for instrumented MBeanServerBuilder.newMBeanServer. Each hook forwards to
 * the installed probe and returns at once while none is installed.
 */
public class PM39Callee {

    public static MBeanServerInterceptor probe;

    public static void __ejt_i_enter_newMBeanServer(Class type, Object me) throws Throwable {
        MBeanServerInterceptor probe;
        if ((probe = PM39Callee.probe) == null) return;
        try {
            probe.enterMethod(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_newMBeanServer(Object server, Class type) throws Throwable {
        MBeanServerInterceptor probe;
        if ((probe = PM39Callee.probe) == null) return;
        try {
            // A returned object that is not an MBeanServer makes this cast fail inside the try,
            // and that failure goes to handleThrowable.
            probe.onServerCreated((MBeanServer) server, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_newMBeanServer(Throwable error, Class type) throws Throwable {
        MBeanServerInterceptor probe;
        if ((probe = PM39Callee.probe) == null) return;
        try {
            probe.exitMethod(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
