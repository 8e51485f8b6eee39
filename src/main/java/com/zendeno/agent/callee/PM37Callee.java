/*
 * Reports entry, normal exit and failure of four instrumented table operations to one HbaseProbe
 * held in a shared static field. It numbers them 0 for get, 1 for put, 2 for delete and 3 for
 * scan. Unlike the other hook classes shown, the exception hooks call a separate onFailure that
 * receives the thrown error, so the probe can tell a failure from a return. Each hook reads the
 * field once, returns if it is null, and sends any Throwable from the probe call to the same
 * probe's handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.HbaseProbe;

/**
 * Static entry points for instrumented HBase tables; the owner suffix is the operation type.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM37Callee {

    /**
     * Read once per hook without a lock; null disables every hook. A change between onEnter and
     * its ending can leave the probe with an unmatched call.
     */
    public static HbaseProbe probe;

    /**
     * Enter hooks pass only the class and receiver, so the operation number, 0 here, is the only
     * sign of which method ran.
     */
    public static void __ejt_i_enter_get_0(Class type, Object me) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onEnter(0, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_get_0(Class type) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onExit(0, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The thrown error reaches onFailure together with the number 0, so the probe learns both
     * which operation failed and with what.
     */
    public static void __ejt_i_exception_get_0(Throwable error, Class type) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onFailure(0, error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * put uses the number 1 in its enter, exit and failure hooks.
     */
    public static void __ejt_i_enter_put_1(Class type, Object me) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onEnter(1, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_put_1(Class type) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onExit(1, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_put_1(Throwable error, Class type) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onFailure(1, error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * delete uses the number 2 in all three of its hooks.
     */
    public static void __ejt_i_enter_delete_2(Class type, Object me) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onEnter(2, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_delete_2(Class type) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onExit(2, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_delete_2(Throwable error, Class type) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onFailure(2, error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * scan uses the number 3 in all three of its hooks.
     */
    public static void __ejt_i_enter_scan_3(Class type, Object me) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onEnter(3, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_scan_3(Class type) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onExit(3, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A failing scan goes to onFailure(3, error, type). The catch below covers only failures of
     * that probe call, not the scan's own error.
     */
    public static void __ejt_i_exception_scan_3(Throwable error, Class type) throws Throwable {
        HbaseProbe probe;
        if ((probe = PM37Callee.probe) == null) return;
        try {
            probe.onFailure(3, error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
