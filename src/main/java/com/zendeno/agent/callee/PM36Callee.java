/*
 * Forwards the start and end of two instrumented session methods to one EventStatsProbe held in a
 * shared static field. Each is tagged with a number: 0 for the execute_0 hooks and 1 for the
 * execute_1 hooks. Each hook reads the field once, returns if it is null, and passes any Throwable
 * from the probe call to the same probe's handleThrowable. Both exit and exception hooks call
 * onAfterCall without the error.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.EventStatsProbe;

/**
 * Static entry points for instrumented Cassandra sessions; the owner suffix is 0 for execute, 1 for executeAsync.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM36Callee {

    /**
     * Read once per hook without a lock; null disables every hook.
     */
    public static EventStatsProbe probe;

    /**
     * The statement goes to onBeforeCall with tag 0. Both endings repeat the 0, so the probe sees
     * the same tag at start and end.
     */
    public static void __ejt_i_enter_execute_0(Class type, Object me, Object statement) throws Throwable {
        EventStatsProbe probe;
        if ((probe = PM36Callee.probe) == null) return;
        try {
            probe.onBeforeCall(0, type, me, statement);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute_0(Class type) throws Throwable {
        EventStatsProbe probe;
        if ((probe = PM36Callee.probe) == null) return;
        try {
            probe.onAfterCall(0, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Dropping the error makes a failing call end exactly like a returning one.
     */
    public static void __ejt_i_exception_execute_0(Throwable error, Class type) throws Throwable {
        EventStatsProbe probe;
        if ((probe = PM36Callee.probe) == null) return;
        try {
            probe.onAfterCall(0, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Same as the tag-0 hooks, with 1 passed at entry and at both endings.
     */
    public static void __ejt_i_enter_execute_1(Class type, Object me, Object statement) throws Throwable {
        EventStatsProbe probe;
        if ((probe = PM36Callee.probe) == null) return;
        try {
            probe.onBeforeCall(1, type, me, statement);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute_1(Class type) throws Throwable {
        EventStatsProbe probe;
        if ((probe = PM36Callee.probe) == null) return;
        try {
            probe.onAfterCall(1, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execute_1(Throwable error, Class type) throws Throwable {
        EventStatsProbe probe;
        if ((probe = PM36Callee.probe) == null) return;
        try {
            probe.onAfterCall(1, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
