/*
 * Routes instrumented JDBC calls to one JdbcProbe held in a static field. It covers statement
 * execution, execution of statements that already hold their SQL, batches, statement creation from
 * SQL text, connection acquisition and close, and parameter setters. Execution, prepared
 * execution, batch execution and statement creation have enter, exit and exception hooks. Adding
 * to or clearing a batch, close and the setters have only enter hooks. Connect and getConnection
 * have only exit hooks, which receive the connection. Each hook reads the field once into a local,
 * returns while it is null, and sends any Throwable from the probe to that probe's
 * handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.JdbcProbe;

/**
 * Static entry points for instrumented JDBC code (statements, prepared statements, batches, connections).
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM1Callee {

    /**
     * Every hook checks this field on each call, so null keeps all JDBC instrumentation inert.
     * This class never assigns it.
     */
    public static JdbcProbe probe;

    /**
     * Plain execution hands the SQL string to the probe at entry. The execPrep hook below passes
     * only the receiver, so its SQL has to come from what the probe recorded earlier.
     */
    public static void __ejt_i_enter_execute(Class type, Object me, String sql) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.onExecute(type, me, sql);
        } catch (Throwable t) {
            // The probe that failed receives its own Throwable. The hook's throws clause lets
            // handleThrowable rethrow into the instrumented JDBC call.
            probe.handleThrowable(t);
        }
    }

    /**
     * Only the type is passed at the end of execution; the receiver and SQL given at entry are not
     * repeated.
     */
    public static void __ejt_i_exit_execute(Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.onExecuteEnd(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * onExecuteFailure is also reached from the batch exception hook, so failed single executions
     * and failed batches arrive at the probe through one method.
     */
    public static void __ejt_i_exception_execute(Throwable error, Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.onExecuteFailure(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Prepared execution is bracketed by onPrepare, onPrepareEnd and onPrepareFailure. Only the
     * entry call sees the receiver.
     */
    public static void __ejt_i_enter_execPrep(Class type, Object me) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.onPrepare(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execPrep(Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.onPrepareEnd(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execPrep(Throwable error, Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.onPrepareFailure(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Adding to a prepared batch passes no SQL, while the addBatch hook below passes the string
     * being added. The two go to different probe methods, addBatchEntry and recordBatchSql.
     */
    public static void __ejt_i_enter_addBatchPrep(Class type, Object me) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.addBatchEntry(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addBatch(Class type, Object me, String sql) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordBatchSql(type, me, sql);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Clearing a batch is reported with the receiver only.
     */
    public static void __ejt_i_enter_clearBatch(Class type, Object me) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.removeBatch(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A batch run starts with onClearBatch on the receiver and ends with onBatchExecute or, on
     * error, onExecuteFailure. The end calls get only the type.
     */
    public static void __ejt_i_enter_execBatch(Class type, Object me) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.onClearBatch(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execBatch(Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.onBatchExecute(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execBatch(Throwable error, Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.onExecuteFailure(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Statement creation forms a three-step sequence. The SQL text is given to appendSqlText at
     * entry. On exit, rememberCreationText receives the statement. On error, discardSqlText
     * receives the error.
     */
    public static void __ejt_i_enter_prepare(Class type, Object me, String sql) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.appendSqlText(type, me, sql);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * As with the other exit hooks that carry a value, the statement comes before the type.
     */
    public static void __ejt_i_exit_prepare(Object statement, Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.rememberCreationText(statement, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * On a failed creation, discardSqlText is told the error and the type.
     */
    public static void __ejt_i_exception_prepare(Throwable error, Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.discardSqlText(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Close is reported at entry with the receiver, through recordConnectionEvent.
     */
    public static void __ejt_i_enter_close(Class type, Object me) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordConnectionEvent(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * connect and getConnection both receive a connection ahead of the type, but they go to
     * different probe methods, recordConnection and rememberConnection.
     */
    public static void __ejt_i_exit_connect(Object connection, Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordConnection(connection, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_getConnection(Object connection, Class type) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.rememberConnection(connection, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Each primitive setter has its own hook and probe method, so the value reaches the probe
     * under its own type. The parameter index is passed exactly as the instrumented call received
     * it.
     */
    public static void __ejt_i_enter_setBoolean(Class type, Object me, int index, boolean value) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordBooleanParameter(type, me, index, value);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setByte(Class type, Object me, int index, byte value) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordByteParameter(type, me, index, value);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setShort(Class type, Object me, int index, short value) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordShortParameter(type, me, index, value);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setInt(Class type, Object me, int index, int value) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordIntParameter(type, me, index, value);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setLong(Class type, Object me, int index, long value) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordLongParameter(type, me, index, value);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setFloat(Class type, Object me, int index, float value) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordFloatParameter(type, me, index, value);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setDouble(Class type, Object me, int index, double value) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordDoubleParameter(type, me, index, value);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * setObject and setStream both carry an Object value, but they stay apart by calling
     * recordObjectParameter and recordStreamParameter.
     */
    public static void __ejt_i_enter_setObject(Class type, Object me, int index, Object value) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordObjectParameter(type, me, index, value);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setStream(Class type, Object me, int index, Object value) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordStreamParameter(type, me, index, value);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * setNull gives the probe only the receiver and the index, with no value.
     */
    public static void __ejt_i_enter_setNull(Class type, Object me, int index) throws Throwable {
        JdbcProbe probe;
        if ((probe = PM1Callee.probe) == null) return;
        try {
            probe.recordNullParameter(type, me, index);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
