/*
 * Feeds the start and end of instrumented document-database operations to one RequestStatsProbe
 * kept in a shared static field. Each operation has an enter hook that passes the class, the
 * receiver and the operation's input to a trace method. Its exit and exception hooks both call the
 * matching end method with only the class. Every hook reads the field once, returns if it is null,
 * and sends any Throwable from the probe call to that probe's handleThrowable. The four query
 * hooks differ only by the mode number they pass, which is the same in each of their three hooks.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.RequestStatsProbe;
import java.util.List;

/**
 * Static entry points for instrumented MongoDB 2.x driver operations; the query owner's suffix is the operation mode. A failed operation ends like a finished one, so the thread's slot is freed.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM35Callee {

    /**
     * Shared by all hooks with no lock; null disables them. Swapping it while an operation runs
     * means the end hook may reach a different probe than the enter hook did, or none.
     */
    public static RequestStatsProbe probe;

    /**
     * Enter hook for go: both the message and the collection go to traceCommand. Its ending is
     * endCommand on either exit path.
     */
    public static void __ejt_i_enter_go(Class type, Object me, Object message, Object collection) throws Throwable {
        RequestStatsProbe probe;
        // Reading the field into a local once keeps the check and both probe calls on one
        // instance, even if another thread clears the field.
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceCommand(type, me, message, collection);
        } catch (Throwable t) {
            // This catches failures of the probe call only; the instrumented operation's own
            // exception reaches the exception hooks instead.
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_go(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCommand(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The error is not forwarded, so a failed go reaches endCommand exactly as a finished one
     * does.
     */
    public static void __ejt_i_exception_go(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCommand(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The command hooks start through traceDbCommand and end through endMapReduceCommand, not
     * through the endMapReduce that the mapReduce hooks use.
     */
    public static void __ejt_i_enter_command(Class type, Object me, Object command) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceDbCommand(type, me, command);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Normal end of a command. It shares endMapReduceCommand with the exception hook below.
     */
    public static void __ejt_i_exit_command(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endMapReduceCommand(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_command(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endMapReduceCommand(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Mode 0 of the query hooks: the literal 0 goes to both traceCount and endCount, so the probe
     * sees the same mode at start and end. The queryOp_3 hooks likewise pass 3 in all three
     * places.
     */
    public static void __ejt_i_enter_queryOp_0(Class type, Object me, Object query) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceCount(0, type, me, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_queryOp_0(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCount(0, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A failed mode-0 query ends through endCount(0, type) like a returning one, with the error
     * dropped.
     */
    public static void __ejt_i_exception_queryOp_0(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCount(0, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Mode 1: identical to mode 0 except that the number 1 appears in all three hooks.
     */
    public static void __ejt_i_enter_queryOp_1(Class type, Object me, Object query) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceCount(1, type, me, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_queryOp_1(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCount(1, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_queryOp_1(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCount(1, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Mode 2: the same pattern, with 2 passed to traceCount and to both endCount calls.
     */
    public static void __ejt_i_enter_queryOp_2(Class type, Object me, Object query) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceCount(2, type, me, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_queryOp_2(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCount(2, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_queryOp_2(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCount(2, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Mode 3: the same pattern again, with 3 at entry and at both endings.
     */
    public static void __ejt_i_enter_queryOp_3(Class type, Object me, Object query) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceCount(3, type, me, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_queryOp_3(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCount(3, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_queryOp_3(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endCount(3, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The remove flag travels unchanged with the query to traceFindAndModify. The end hooks do not
     * repeat it and carry only the class.
     */
    public static void __ejt_i_enter_findAndModify(Class type, Object me, Object query, boolean remove) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceFindAndModify(type, me, query, remove);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_findAndModify(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endFindAndModify(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_findAndModify(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endFindAndModify(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The command object goes to traceMapReduce, and either ending calls endMapReduce.
     */
    public static void __ejt_i_enter_mapReduce(Class type, Object me, Object command) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceMapReduce(type, me, command);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_mapReduce(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endMapReduce(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_mapReduce(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endMapReduce(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Group hooks follow the plain pattern: traceGroup at entry and endGroup whether the call
     * returns or throws.
     */
    public static void __ejt_i_enter_group(Class type, Object me, Object command) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceGroup(type, me, command);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_group(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endGroup(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_group(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endGroup(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * documents is cast to a raw List before the call. A null passes through, while an argument of
     * another type throws ClassCastException inside the try and goes to handleThrowable without
     * traceInsert running.
     */
    public static void __ejt_i_enter_insert(Class type, Object me, Object documents) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceInsert(type, me, (List) documents);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_insert(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endInsert(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_insert(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endInsert(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Unlike the insert documents, the pipeline is passed as an Object with no cast.
     */
    public static void __ejt_i_enter_aggregate(Class type, Object me, Object pipeline) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceAggregate(type, me, pipeline);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregate(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endAggregate(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregate(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endAggregate(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Bulk writes start through traceBulkWrite and end through endBulk, and the writes argument is
     * passed without a cast.
     */
    public static void __ejt_i_enter_bulk(Class type, Object me, Object writes) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.traceBulkWrite(type, me, writes);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_bulk(Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endBulk(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The error is dropped here too, so a failed bulk write and a finished one make the same
     * endBulk call.
     */
    public static void __ejt_i_exception_bulk(Throwable error, Class type) throws Throwable {
        RequestStatsProbe probe;
        if ((probe = PM35Callee.probe) == null) return;
        try {
            probe.endBulk(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
