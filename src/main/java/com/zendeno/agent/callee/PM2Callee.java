/*
 * Routes instrumented JMS message handling to one JmsProbe held in a static field. Listener
 * onMessage and consumer receive each have enter, exit and exception hooks. Each hook reads the
 * field once into a local, returns while it is null, and passes any Throwable from the probe to
 * that probe's handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.JmsProbe;

/**
 * Static entry points for instrumented JMS listeners and consumers.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM2Callee {

    /**
     * Null keeps every hook inert; this class never assigns it.
     */
    public static JmsProbe probe;

    /**
     * A listener gets the message at entry, while the receive hooks below get it only on exit,
     * ahead of the type.
     */
    public static void __ejt_i_enter_onMessage(Class type, Object me, Object message) throws Throwable {
        JmsProbe probe;
        if ((probe = PM2Callee.probe) == null) return;
        try {
            probe.onMessageListener(type, me, message);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A listener's normal end is reported through onReceiveEnd, with only the type.
     */
    public static void __ejt_i_exit_onMessage(Class type) throws Throwable {
        JmsProbe probe;
        if ((probe = PM2Callee.probe) == null) return;
        try {
            probe.onReceiveEnd(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_onMessage(Throwable error, Class type) throws Throwable {
        JmsProbe probe;
        if ((probe = PM2Callee.probe) == null) return;
        try {
            probe.onListenerFailure(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * receive starts with the receiver alone, since no message exists yet at this point.
     */
    public static void __ejt_i_enter_receive(Class type, Object me) throws Throwable {
        JmsProbe probe;
        if ((probe = PM2Callee.probe) == null) return;
        try {
            probe.onReceiveStart(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The received message is forwarded before the type, like other exit hooks that carry a value.
     */
    public static void __ejt_i_exit_receive(Object message, Class type) throws Throwable {
        JmsProbe probe;
        if ((probe = PM2Callee.probe) == null) return;
        try {
            probe.onMessageReceived(message, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_receive(Throwable error, Class type) throws Throwable {
        JmsProbe probe;
        if ((probe = PM2Callee.probe) == null) return;
        try {
            probe.onReceiveFailure(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
