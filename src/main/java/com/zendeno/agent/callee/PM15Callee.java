/*
 * Static hooks that instrumented Hibernate code calls around queries, criteria, flushes, action
 * execution, cascades, batches, collection changes and entity loads, each forwarding to the
 * HibernateQueryProbe in the shared probe field. Each hook copies the field into a local, returns
 * at once while it is null, and otherwise makes one probe call, passing anything that call throws
 * to the same probe's handleThrowable. Most operations come as an enter hook with the receiver, an
 * exit hook with only the type and an exception hook with the error and type; since exits carry no
 * receiver, pairing an exit with its enter is left to the probe. Batch additions, action origins
 * and collection changes have only enter hooks.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.hibernate.HibernateQueryProbe;

import java.util.Collections;

/**
 * Static entry points for instrumented Hibernate queries, flushes, actions, cascades, collections, JDBC batches and entity loads; the query owner's suffix is the operation type.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM15Callee {

    /**
     * Shared by every hook in this class; null, the default, makes each hook return without
     * calling anything.
     */
    public static HibernateQueryProbe probe;

    /**
     * The query hooks pass 0, 1 or 3 as the operation type and the criteria hooks pass 2; the
     * receiver is handed over twice, once as the receiver and once as the operation object.
     */
    public static void __ejt_i_enter_query_0(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        // One read into a local keeps the check and the call on the same probe if the field is
        // reassigned meanwhile; anything handleThrowable throws propagates to the caller, as the
        // hook declares Throwable.
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterOperation(0, type, me, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Exit hooks receive only the type, with no receiver or result, so nothing in this call names
     * which operation is ending.
     */
    public static void __ejt_i_exit_query_0(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitOperation(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A failed query ends in exitOperationWithError instead of exitOperation, so both outcomes
     * close the operation but only this one passes the error.
     */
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

    /**
     * Criteria uses operation type 2, the value between the query hooks' 0, 1 and 3, and then the
     * same exit and error calls as the queries.
     */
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

    /**
     * Recording starts when a full flush begins and stops on both its normal and exceptional exit,
     * so a failing flush still ends the recording.
     */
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

    /**
     * The error is not forwarded: stopRecording is called exactly as on a normal exit.
     */
    public static void __ejt_i_exception_flushEverything(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.stopRecording(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Execution and batch execution share recordEntry, recordExit and recordError, so the probe
     * receives identical calls for both and can tell them apart only through the type and
     * receiver.
     */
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

    /**
     * Unlike the flush hooks, a failure here passes the error on through recordError.
     */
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

    /**
     * Adding a statement to a batch has only this enter hook; the statement is recorded when
     * added, and no matching exit call follows.
     */
    public static void __ejt_i_enter_addToBatch(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordStatement(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Load-plan and load hooks both finish through flush on success and through finish with the
     * error on failure; they differ only in how they begin, recordEntityName here and enterLoad
     * further down.
     */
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

    /**
     * finish is the failure path and the only one of the two that receives the error, so which one
     * runs tells the probe how the load ended.
     */
    public static void __ejt_i_exception_loadPlan(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.finish(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Auto-flush exit and exception both call exitAutoFlush, dropping the error in the same way as
     * the full-flush hooks.
     */
    public static void __ejt_i_enter_autoFlush(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterAutoFlush(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_autoFlush(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitAutoFlush(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_autoFlush(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitAutoFlush(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Cascade entry passes the parent along with the receiver; cascade and flush-entity exits,
     * normal or exceptional, all end in exitEntity, so enterEntity and enterFlushEntity share one
     * way out.
     */
    public static void __ejt_i_enter_cascade(Class type, Object me, Object parent) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterEntity(type, me, parent);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_cascade(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitEntity(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The error is dropped here; exitEntity is called with the type only, as on a normal exit.
     */
    public static void __ejt_i_exception_cascade(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitEntity(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The event object is forwarded as the third argument to enterFlushEntity.
     */
    public static void __ejt_i_enter_onFlushEntity(Class type, Object me, Object event) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterFlushEntity(type, me, event);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_onFlushEntity(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitEntity(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_onFlushEntity(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitEntity(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Action execution follows the query pattern: enterAction, then exitAction on success or
     * exitActionWithError with the error on failure.
     */
    public static void __ejt_i_enter_execute(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterAction(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitAction(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execute(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.exitActionWithError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * addAction, entityIs and initializeEntity all go to recordOrigin, differing only in what the
     * third argument is: the action, the event or the entity.
     */
    public static void __ejt_i_enter_addAction(Class type, Object me, Object action) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordOrigin(type, me, action);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_entityIs(Class type, Object me, Object event) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordOrigin(type, me, event);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_initializeEntity(Class type, Object me, Object entity) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordOrigin(type, me, entity);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A single add goes to recordCollectionEntry; the addAll, put and putAll hooks below go to
     * recordCollectionEntries instead.
     */
    public static void __ejt_i_enter_collectionAdd(Class type, Object me, Object element) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordCollectionEntry(type, me, element);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * recordCollectionEntries receives a collection here but a map from the two map hooks, which
     * is why it takes a plain Object.
     */
    public static void __ejt_i_enter_collectionAddAll(Class type, Object me, Object elements) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordCollectionEntries(type, me, elements);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A single put is wrapped in Collections.singletonMap, so the probe sees a one-entry map just
     * as it would from putAll: key k with value v arrives as {k=v}. That map is immutable and
     * accepts a null key or value.
     */
    public static void __ejt_i_enter_mapPut(Class type, Object me, Object key, Object value) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordCollectionEntries(type, me, Collections.singletonMap(key, value));
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The map argument is passed by reference as given, not copied.
     */
    public static void __ejt_i_enter_mapPutAll(Class type, Object me, Object map) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.recordCollectionEntries(type, me, map);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A plain load starts with enterLoad but closes through the same flush and finish calls as the
     * load-plan hooks.
     */
    public static void __ejt_i_enter_load(Class type, Object me) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.enterLoad(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_load(Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.flush(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * As with load plans, the failure path hands the error to finish rather than calling flush.
     */
    public static void __ejt_i_exception_load(Throwable error, Class type) throws Throwable {
        HibernateQueryProbe probe;
        if ((probe = PM15Callee.probe) == null) return;
        try {
            probe.finish(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
