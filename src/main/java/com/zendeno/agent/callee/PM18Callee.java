/*
 * Routes instrumented JDO operations and one query kind to one JdoProbe held in a static field.
 * Operations 4 to 6 each have an enter hook that passes the operation number, type, receiver and
 * one argument. Their exit and exception hooks pass only the type, with the error first. Query 0
 * enters through enterQuery without an argument, but ends through the same exitOperation and
 * exitOperationWithError as the operations. Every hook reads the field once into a local, returns
 * while it is null, and hands any Throwable from the probe to that probe's handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.hibernate.JdoProbe;

/**
 * Static entry points for the instrumented Jdo operations; the owner suffix is the operation type.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM18Callee {

    /**
     * Checked on every call by every hook, so null keeps them all inert; this class never assigns
     * it.
     */
    public static JdoProbe probe;

    /**
     * The local copy keeps the null test and the call on the same probe if the field changes
     * meanwhile. The constant 4 is how the probe learns which operation began.
     */
    public static void __ejt_i_enter_op_4(Class type, Object me, Object argument) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.enterOperation(4, type, me, argument);
        } catch (Throwable t) {
            // Probe failures are handed back to the probe that raised them. handleThrowable may
            // rethrow, which the throws clause permits.
            probe.handleThrowable(t);
        }
    }

    /**
     * exitOperation receives only the type and is shared by all operation numbers and by the
     * query.
     */
    public static void __ejt_i_exit_op_4(Class type) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.exitOperation(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Error first, then type; the error is forwarded unchanged.
     */
    public static void __ejt_i_exception_op_4(Throwable error, Class type) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.exitOperationWithError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_op_5(Class type, Object me, Object argument) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.enterOperation(5, type, me, argument);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_op_5(Class type) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.exitOperation(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_op_5(Throwable error, Class type) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.exitOperationWithError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_op_6(Class type, Object me, Object argument) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.enterOperation(6, type, me, argument);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_op_6(Class type) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.exitOperation(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_op_6(Throwable error, Class type) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.exitOperationWithError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Query 0 passes a query number, the type and the receiver to enterQuery, with no argument,
     * unlike the operation enter hooks.
     */
    public static void __ejt_i_enter_query_0(Class type, Object me) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.enterQuery(0, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A query ends through the same exitOperation as an operation, so nothing in the exit call
     * tells the probe it was a query.
     */
    public static void __ejt_i_exit_query_0(Class type) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.exitOperation(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A failing query is reported through exitOperationWithError, the same method the operation
     * exception hooks use.
     */
    public static void __ejt_i_exception_query_0(Throwable error, Class type) throws Throwable {
        JdoProbe probe;
        if ((probe = PM18Callee.probe) == null) return;
        try {
            probe.exitOperationWithError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
