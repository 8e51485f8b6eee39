package com.zendeno.agent.callee;

import com.zendeno.agent.probe.hibernate.HibernateQueryProbe;

/**
 * Static entry points for instrumented Hibernate queries, flushes, JDBC batches and entity loads; the query owner's suffix is the operation type.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM15Callee {

    public static HibernateQueryProbe probe;

    public static void __ejt_i_enter_query_0(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterOperation(0, type, me, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_0(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitOperation(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_0(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitOperationWithError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_1(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterOperation(1, type, me, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_1(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitOperation(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_1(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitOperationWithError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_3(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterOperation(3, type, me, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_3(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitOperation(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_3(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitOperationWithError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_criteria(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterOperation(2, type, me, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_criteria(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitOperation(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_criteria(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitOperationWithError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_flushEverything(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.startRecording(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_flushEverything(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.stopRecording(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_flushEverything(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.stopRecording(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_performExecution(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordEntry(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_performExecution(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordExit(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_performExecution(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_execBatch(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordEntry(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execBatch(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordExit(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execBatch(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addToBatch(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordStatement(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_loadPlan(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordEntityName(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_loadPlan(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.flush(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_loadPlan(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.finish(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
