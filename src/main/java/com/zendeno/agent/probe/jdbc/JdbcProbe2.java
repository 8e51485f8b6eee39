/*
 * Measures JDBC statement executions, prepared-statement creation and batch execution by reacting
 * to intercepted calls on Statement, PreparedStatement and Connection. Each thread keeps a
 * StatementContext whose depth counter rises in recordExecution and falls in release, so among
 * nested intercepted calls only the outermost creates a payload (at depth 0) and reports it (when
 * finishExecution sees depth 1). SQL given to appendSqlText is pushed onto the context's sqlTexts
 * stack, and rememberCreationText pops it into the creationTexts map keyed by the created
 * statement, so later executions of that statement can be described by it. Batch calls build up a
 * BatchInfo per statement until the batch finishes. Subclasses create and store payloads through
 * the abstract hooks.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeDebug;
import com.zendeno.agent.probe.hibernate.JpaProbe2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.CallStack;
import com.zendeno.agent.util.collections.ReferenceKeyMap;
import com.google.common.collect.MapMaker;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Subclasses must supply createPayloadInfo and recordPayload2, and may override the empty hooks
 * (onContextReset, afterFinish, onConnectionKnown, onExecutionRecorded) and describeParameters.
 */
public abstract class JdbcProbe2 extends AbstractInterceptorProbe {

    /**
     * Mode values flow from the handlers into recordExecution and finishExecution and on to
     * statementRecorder and onExecutionRecorded; only MODE_EXECUTE triggers SQL normalization at
     * start, and only MODE_BATCH triggers the BatchInfo lookup at finish.
     */
    private static final int MODE_EXECUTE = 0;
    private static final int MODE_PREPARE = 1;
    private static final int MODE_BATCH = 2;

    /**
     * Internal class names with slashes, the form used alongside the JVM method descriptors in
     * getInterceptionMethods.
     */
    public final static String STATEMENT_TYPE = "java/sql/Statement";
    protected final static String CONNECTION_TYPE = "java/sql/Connection";
    protected final static String PREPARED_STATEMENT_TYPE = "java/sql/PreparedStatement";

    public final static String EXECUTE_BATCH_METHOD = "executeBatch";
    public final static String EXECUTE_BATCH_DESCRIPTOR = "()[I";

    /**
     * Placeholder description used when no creation text was stored for a statement;
     * recordExecution and finishExecution compare against it to tell whether real text is known.
     */
    private static final String UNRECORDED_CREATION_TEXT = "<unrecorded prepared statement creation>";

    /**
     * One StatementContext per thread, so depth counting and the sqlTexts stack never mix calls
     * from different threads; initialValue builds it on first use, bound to this probe.
     */
    private ThreadLocal<StatementContext> contexts = new ThreadLocal<StatementContext>() {
        protected StatementContext createContext() {
            return new StatementContext(JdbcProbe2.this);
        }

        @Override
        protected StatementContext initialValue() {
            return createContext();
        }
    };

    /**
     * Guava weakKeys makes the map compare statements by identity and drop an entry once its
     * statement is garbage collected, so stored SQL does not keep closed statements alive.
     */
    private final Map<Object, String> creationTexts = new MapMaker().initialCapacity(16).weakKeys().makeMap();
    private final JpaProbe2 statementRecorder;

    /**
     * When false, direct executes are described only by a category such as "unprepared select
     * statement", and batches with SQL text by "unprepared batched execution".
     */
    private boolean normalizeSql = true;

    public JdbcProbe2(JpaProbe2 statementRecorder) {
        this.statementRecorder = statementRecorder;
    }

    public JdbcProbe2() {
        statementRecorder = null;
    }

    /**
     * Called once per finished outermost execution that has a payload; connection is null when
     * recording was off at finish or no connection could be resolved.
     */
    protected abstract void recordPayload2(StatementContext context, StatementPayloadInfo payloadInfo, Object connection);

    /**
     * Called only at depth 0 in recordExecution, once per outermost execution, with the already
     * normalized description.
     */
    protected abstract StatementPayloadInfo createPayloadInfo(String description, StatementContext context);

    /**
     * Runs from release each time depth returns to zero, before connection and statement are
     * cleared, so an override can still read them.
     */
    protected void onContextReset(StatementContext context) {
    }

    /**
     * Builds 25 definitions, each tying a JDBC method (name plus JVM descriptor) to an owner
     * label. executionFlags is shared by all executes including executeBatch, prepareFlags by the
     * Connection prepare methods, and batchFlags by addBatch and clearBatch. connectionParams
     * passes parameter index 0 and is set only on the definitions whose first argument is a SQL
     * string.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        int[] connectionParams = new int[] {0};
        int executionFlags = 8512;
        int prepareFlags = 8256;
        int batchFlags = 14400;
        return new InterceptionMethod[] {
            // sql statements
            new InterceptionDefinition(STATEMENT_TYPE, "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;", executionFlags)
                    .setOwner("execute").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(STATEMENT_TYPE, "executeUpdate", "(Ljava/lang/String;)I", executionFlags).setOwner("execute").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(STATEMENT_TYPE, "executeUpdate", "(Ljava/lang/String;I)I", executionFlags).setOwner("execute").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(STATEMENT_TYPE, "executeUpdate", "(Ljava/lang/String;[I)I", executionFlags).setOwner("execute").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(STATEMENT_TYPE, "executeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)I", executionFlags).setOwner("execute").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(STATEMENT_TYPE, "execute", "(Ljava/lang/String;)Z", executionFlags).setOwner("execute").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(STATEMENT_TYPE, "execute", "(Ljava/lang/String;I)Z", executionFlags).setOwner("execute").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(STATEMENT_TYPE, "execute", "(Ljava/lang/String;[I)Z", executionFlags).setOwner("execute").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(STATEMENT_TYPE, "execute", "(Ljava/lang/String;[Ljava/lang/String;)Z", executionFlags).setOwner("execute").setEnterParameterIndices(connectionParams),
            // prepared statements
            new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "executeQuery", "()Ljava/sql/ResultSet;", executionFlags).setOwner("execPrep"),
            new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "executeUpdate", "()I", executionFlags).setOwner("execPrep"),
            new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "execute", "()Z", executionFlags).setOwner("execPrep"),
            new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "addBatch", "()V", batchFlags).setOwner("addBatchPrep"),
            // batches
            new InterceptionDefinition(STATEMENT_TYPE, "addBatch", "(Ljava/lang/String;)V", batchFlags).setOwner("addBatch").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(STATEMENT_TYPE, "clearBatch", "()V", batchFlags).setOwner("clearBatch"),
            new InterceptionDefinition(STATEMENT_TYPE, EXECUTE_BATCH_METHOD, "()[I", executionFlags).setOwner("execBatch"),
            // connections
            new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;)Ljava/sql/PreparedStatement;", prepareFlags)
                    .setOwner("prepare").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;", prepareFlags)
                    .setOwner("prepare").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;", prepareFlags)
                    .setOwner("prepare").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;", prepareFlags)
                    .setOwner("prepare").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;", prepareFlags)
                    .setOwner("prepare").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;", prepareFlags)
                    .setOwner("prepare").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(CONNECTION_TYPE, "prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;", prepareFlags)
                    .setOwner("prepare").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(CONNECTION_TYPE, "prepareCall", "(Ljava/lang/String;II)Ljava/sql/CallableStatement;", prepareFlags)
                    .setOwner("prepare").setEnterParameterIndices(connectionParams),
            new InterceptionDefinition(CONNECTION_TYPE, "prepareCall", "(Ljava/lang/String;III)Ljava/sql/CallableStatement;", prepareFlags)
                    .setOwner("prepare").setEnterParameterIndices(connectionParams)
        };
    }

    /**
     * While recording, appends sql to this statement's BatchInfo, creating it on the first call;
     * for example addBatch("a") then addBatch("b") leave sql "a; b" and count 2.
     */
    public void recordBatchSql(Class callingClass, Object statement, String sql) {
        StatementContext context = currentContext();
        if (context != null) {
            BatchInfo batchInfo = getBatchInfo(context, statement);
            batchInfo.addSql(sql);
        }
    }

    /**
     * Returns null whenever recording is off, and callers treat null as "do nothing"; paths that
     * must keep depth or the sqlTexts stack balanced use getThreadContext instead.
     */
    protected StatementContext currentContext() {
        StatementContext result = null;
        if (contextImpl.isRecording()) {
            result = getThreadContext();
        }
        return result;
    }

    /**
     * The batch count rises on every call even when describeParameters returns null, as the
     * default does, so batch size is tracked without parameter text.
     */
    public void addBatchEntry(Class callingClass, Object statement) {
        StatementContext context = currentContext();
        if (context != null) {
            BatchInfo batchInfo = getBatchInfo(context, statement);
            batchInfo.addParameters(describeParameters(context, statement, false));
        }
    }

    /**
     * Default returns null, so BatchInfo gathers no parameter text unless a subclass overrides
     * this; addBatchEntry passes needSetMethodNames as false.
     */
    protected SortedMap<Object, String> describeParameters(StatementContext context, Object statement, boolean needSetMethodNames) {
        return null;
    }

    /**
     * Drops any pending batch for the statement so a later batch finish finds no BatchInfo.
     */
    public void removeBatch(Class callingClass, Object statement) {
        StatementContext context = currentContext();
        if (context != null) {
            context.getBatchInfos().remove(statement);
        }
    }

    /**
     * Opens a MODE_BATCH execution with an empty description; finishExecution later replaces it
     * from the statement's BatchInfo, if one exists.
     */
    public void onClearBatch(Class callingClass, Object statement) {
        recordExecution("", statement, MODE_BATCH);
    }

    /**
     * Closes the MODE_BATCH execution; as with every finish, it must follow a matching
     * recordExecution so depth returns to its earlier value.
     */
    public void onBatchExecute(Class callingClass) {
        finishExecution(MODE_BATCH);
    }

    /**
     * Failed executions are never reported: only afterFinish and removal of the statement's
     * pending batch happen at depth 1, then depth is released.
     */
    public void onExecuteFailure(Throwable t, Class callingClass) {
        finishStatement(true);
    }

    public void onExecute(Class callingClass, Object preparedStatement, String sql) {
        recordExecution(sql, preparedStatement, MODE_EXECUTE);
    }

    public void onExecuteEnd(Class callingClass) {
        finishExecution(MODE_EXECUTE);
    }

    /**
     * Same as the failure path but keeps any pending BatchInfo.
     */
    public void onCloseFailure(Throwable t, Class callingClass) {
        finishStatement(false);
    }

    /**
     * The release in finally always runs, even when recording is off, so the depth raised by
     * recordExecution is undone even if afterFinish throws.
     */
    private void finishStatement(boolean updateBatchInfos) {
        StatementContext context = currentContext();
        try {
            if (context != null && context.depth == 1) {
                afterFinish(context);
                if (updateBatchInfos) {
                    context.getBatchInfos().remove(context.statement);
                }
            }
        } finally {
            // With recording off, currentContext gave null, but the thread's context still has to
            // be released.
            if (context == null) {
                context = getThreadContext();
            }
            context.release(this);
        }
    }

    protected void afterFinish(StatementContext context) {
    }

    /**
     * Called on every recordExecution at any depth, once the statement's connection is known; if
     * getConnection throws, the hook is skipped and the error is ignored.
     */
    protected void onConnectionKnown(int mode, StatementContext context, Connection connection) {
    }

    /**
     * The description is the SQL stored by rememberCreationText, or the placeholder when none was
     * stored.
     */
    public void onPrepare(Class callingClass, Object preparedStatement) {
        String creationText = getCreationText(preparedStatement);
        recordExecution(creationText, preparedStatement, MODE_PREPARE);
    }

    public void onPrepareEnd(Class callingClass) {
        finishExecution(MODE_PREPARE);
    }

    /**
     * Reuses the close-failure path: no payload is reported and pending batches stay.
     */
    public void onPrepareFailure(Throwable t, Class callingClass) {
        onCloseFailure(t, callingClass);
    }

    /**
     * Pushes whether or not recording is on, so every later pop in rememberCreationText or
     * discardSqlText has a matching push.
     */
    public void appendSqlText(Class callingClass, Object preparedStatement, String sql) {
        StatementContext context = getThreadContext();
        context.sqlTexts.push(sql);
    }

    /**
     * Always pops to keep the stack paired, but stores the text only while recording; an
     * IndexOutOfBoundsException from pop is ignored and nothing is stored.
     */
    public void rememberCreationText(Object statement, Class callingClass) {
        boolean active = false;
        StatementContext context = currentContext();
        if (context != null) {
            active = true;
        }
        if (!active) {
            context = getThreadContext();
        }
        try {
            String sql = context.sqlTexts.pop();
            if (active) {
                creationTexts.put(statement, sql);
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
    }

    /**
     * Pops the pushed text when statement creation fails, so it cannot be attached to a later
     * statement.
     */
    public void discardSqlText(Throwable x, Class callingClass) {
        try {
            StatementContext context = getThreadContext();
            context.sqlTexts.pop();
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
    }

    /**
     * Declares a JDBC probe with payloads, events, telemetry and a control-object view, three
     * custom event type names, two custom telemetries and an open-connection count.
     */
    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl result = (MetaDataImpl) ProbeMetaData.create("JDBC")
                .payload(true)
                .events(true)
                .telemetry(true)
                .controlObjectView(true);
        result.openTypeName("Connection opened");
        result.closeTypeName("Connection closed");
        result.customTypeNames(new String[] {"Statement execution", "Prepared statement execution", "Batch execution"});
        result.addCustomTelemetry("Executed Statements", Unit.PER_SECOND, 1, "es", true);
        result.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 1, "at", true);
        result.addOpenControlObjectTelemetry("Recorded Open Connections", "oc");
        return result;
    }

    /**
     * At depth 0 it builds and times the payload and records the statement, so finishExecution
     * reports the outermost statement; deeper calls only refine a placeholder description and
     * refresh the connection. depth rises only while recording, so calls made while recording is
     * off add nothing to depth.
     */
    private void recordExecution(String description, Object statement, int mode) {
        StatementContext context = currentContext();
        if (context != null) {
            if (context.depth == 0) {
                if (mode == MODE_EXECUTE) {
                    description = normalizeSql(description);
                }
                StatementPayloadInfo payloadInfo = createPayloadInfo(description, context);
                // timing starts here, as in the other probes; nothing took the payload off a stack
                ProbeHandler.fillTimingAndId(contextImpl, payloadInfo);
            } else if (mode == MODE_PREPARE) {
                // Example: the outer call created the payload with the placeholder, and a nested
                // prepare call on a statement with stored text "select a from t" swaps that text
                // in; a nested placeholder never overwrites real text.
                if (!UNRECORDED_CREATION_TEXT.equals(description)) {
                    if (context.payloadInfo != null && UNRECORDED_CREATION_TEXT.equals(context.payloadInfo.getDescription())) {
                        context.payloadInfo.setDescription(contextImpl, description);
                    }
                }
            }
            // connection is overwritten at every depth, so the innermost statement's connection is
            // the one left for finishExecution.
            if (statement instanceof Statement) {
                if (context.depth == 0) {
                    context.statement = (Statement) statement;
                }
                try {
                    Connection connection = ((Statement) statement).getConnection();
                    context.connection = connection;
                    onConnectionKnown(mode, context, connection);
                } catch (Throwable t) {
                    // ignore
                }
            }
            context.depth++;
        }
    }

    /**
     * With normalization off, "SELECT 1" becomes "unprepared select statement". With it on and
     * isParameterized true, LiteralMasker rewrites the text, and if it throws the error is logged
     * and the category is used. With isParameterized false the raw SQL is kept.
     */
    private String normalizeSql(String sql) {
        if (!normalizeSql) {
            return describeUnpreparedSql(sql);
        }
        if (isParameterized()) {
            try {
                sql = LiteralMasker.maskLiterals(sql, isSqlNormalized());
            } catch (Throwable e) {
                ProbeDebug.logError(e);
                sql = describeUnpreparedSql(sql);
            }
        }
        return sql;
    }

    /**
     * Trims and lowercases before checking the prefix, so "  Delete from t" gives "unprepared
     * delete statement", while text starting with any other word gives "unprepared statement".
     */
    private String describeUnpreparedSql(String sql) {
        String lower = sql.trim().toLowerCase();
        if (lower.startsWith("select")) {
            return "unprepared select statement";
        } else if (lower.startsWith("update")) {
            return "unprepared update statement";
        } else if (lower.startsWith("insert")) {
            return "unprepared insert statement";
        } else if (lower.startsWith("delete")) {
            return "unprepared delete statement";
        } else {
            return "unprepared statement";
        }
    }

    protected StatementContext getThreadContext() {
        return contexts.get();
    }

    /**
     * Release in finally always runs, even with recording off, to undo the matching
     * recordExecution. Only at depth 1 is anything reported. Connection lookup, batch handling and
     * onExecutionRecorded need recording on, but statementRecorder and recordPayload2 still run
     * when it is off, then with a null connection.
     */
    private void finishExecution(int mode) {
        StatementContext context = currentContext();
        boolean active = false;
        if (context != null) {
            active = true;
        }
        if (!active) {
            context = getThreadContext();
        }
        try {
            StatementPayloadInfo payloadInfo = context.payloadInfo;
            Statement statement = context.statement;
            if (context.depth == 1) {
                if (payloadInfo != null) {
                    payloadInfo.calculateTime(contextImpl);
                    Object connection = null;
                    BatchInfo batchInfo = null;
                    if (active) {
                        connection = resolveConnection(context, statement);
                        // The BatchInfo is removed before use, so each batch is reported once and
                        // the next batch on the same statement starts empty.
                        if (mode == MODE_BATCH && statement != null) {
                            batchInfo = context.getBatchInfos().remove(statement);
                            if (batchInfo != null) {
                                // No SQL text means the batch came from
                                // PreparedStatement.addBatch, so the statement's creation text is
                                // used with the entry count, e.g. 3 addBatch calls give count 3.
                                if (batchInfo.getSql() == null) {
                                    payloadInfo.setDescription(contextImpl, getCreationText(statement));
                                    payloadInfo.setCount(batchInfo.getCount());
                                } else {
                                    // SQL-text batches report "unprepared batched execution" with
                                    // the entry count unless normalization and parameterization
                                    // are both on, in which case the joined text, e.g. "a; b", is
                                    // reported once with count 1.
                                    if (!(normalizeSql && isParameterized())) {
                                        payloadInfo.setDescription(contextImpl, "unprepared batched execution");
                                        payloadInfo.setCount(batchInfo.getCount());
                                    } else {
                                        payloadInfo.setDescription(contextImpl, batchInfo.getSql());
                                        payloadInfo.setCount(1);
                                    }
                                }
                            }
                        }
                        onExecutionRecorded(mode, context, payloadInfo, statement, connection, batchInfo);
                    }
                    // statementRecorder is null when built with the no-argument constructor; it
                    // is then skipped.
                    if (statementRecorder != null) {
                        statementRecorder.recordPayload(payloadInfo, mode);
                    }
                    recordPayload2(context, payloadInfo, connection);
                } else if (active) {
                    afterFinish(context);
                }
            }
        } finally {
            context.release(this);
        }
    }

    protected void onExecutionRecorded(int mode, StatementContext context, StatementPayloadInfo payloadInfo, Statement statement, Object connection, BatchInfo batchInfo) {
    }

    /**
     * Prefers the connection cached by recordExecution and falls back to asking the statement; any
     * Throwable from getConnection is swallowed, so the result may be null.
     */
    protected static Object resolveConnection(StatementContext context, Statement statement) {
        Object result = context.connection;
        if (result == null && statement != null) {
            try {
                result = statement.getConnection();
            } catch (Throwable t) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Get-or-create, so the first batch call on a statement starts a fresh BatchInfo with count 0.
     */
    private static BatchInfo getBatchInfo(StatementContext context, Object statement) {
        BatchInfo result = context.getBatchInfos().get(statement);
        if (result == null) {
            result = new BatchInfo();
            context.getBatchInfos().put(statement, result);
        }
        return result;
    }

    /**
     * Falls back to the placeholder when no creation text is stored for the statement.
     */
    private String getCreationText(Object preparedStatement) {
        String result = creationTexts.get(preparedStatement);
        if (result == null) {
            result = UNRECORDED_CREATION_TEXT;
        }
        return result;
    }

    public void setNormalizeSql(boolean normalizeSql) {
        this.normalizeSql = normalizeSql;
    }

    /**
     * Mutable per-thread state shared by every handler of this probe; connection and statement are
     * cleared when depth returns to zero, while payloadInfo, sqlTexts and both maps persist across
     * resets.
     */
    protected static class StatementContext extends AbstractInterceptorProbe.ManagedContext {

        public StatementPayloadInfo payloadInfo;
        Connection connection;
        Statement statement;
        /**
         * Number of currently open intercepted calls on this thread: 0 means idle, 1 means the
         * outermost call is finishing.
         */
        int depth;
        /**
         * LIFO stack of SQL texts between appendSqlText and the pop in rememberCreationText or
         * discardSqlText; nested prepare calls pair innermost first.
         */
        CallStack<String> sqlTexts = new CallStack<String>();

        /**
         * Both maps are created lazily on first access and outlive resets, since addBatch and
         * executeBatch are separate calls that may leave depth at zero between them.
         */
        private ReferenceKeyMap<Object, BatchInfo> batchInfos;
        private ReferenceKeyMap<Object, SortedMap<Object, String>> parameterMaps;

        private StatementContext(AbstractInterceptorProbe probe) {
            super(probe);
        }

        private ReferenceKeyMap<Object, BatchInfo> getBatchInfos() {
            if (batchInfos == null) {
                batchInfos = new ReferenceKeyMap<Object, BatchInfo>();
            }
            return batchInfos;
        }

        protected ReferenceKeyMap<Object, SortedMap<Object, String>> getParameterMaps() {
            if (parameterMaps == null) {
                parameterMaps = new ReferenceKeyMap<Object, SortedMap<Object, String>>();
            }
            return parameterMaps;
        }

        /**
         * Depth never drops below zero, so an extra release is harmless; on reaching zero
         * onContextReset runs, then the cached connection and statement are cleared.
         */
        private void release(JdbcProbe2 probe) {
            if (depth > 0) {
                depth--;
            }
            if (depth == 0) {
                probe.onContextReset(this);
                connection = null;
                statement = null;
            }
        }
    }

    /**
     * Payload for one statement execution; count is written straight to the inherited field, and
     * update reuses the instance, returning it for chaining.
     */
    protected static class StatementPayloadInfo extends BasePayloadInfo {

        public StatementPayloadInfo(ProbeContext2 context, String description) {
            super(context, description);
        }

        public StatementPayloadInfo(ProbeContext2 context, String description, int count) {
            this(context, description);
            this.count = count;
        }

        @Override
        public int getType() {
            return -1;
        }

        @Override
        public void setCount(int count) {
            this.count = count;
        }

        public StatementPayloadInfo update(ProbeContext2 context, String description, int count) {
            setDescription(context, description);
            this.count = count;
            return this;
        }
    }

    /**
     * Pending batch for one statement: count of addBatch calls plus either joined SQL text or
     * parameter text; every method is synchronized on the instance.
     */
    protected static class BatchInfo {

        private StringBuilder parameterText;
        private int count;
        private String sql;

        /**
         * count rises even for null or empty parameters; the text buffer is created only when the
         * first non-empty map arrives.
         */
        public synchronized void addParameters(SortedMap<?, ?> parameters) {
            count++;
            if (parameters != null && parameters.size() > 0) {
                if (getParameterText() == null) {
                    parameterText = new StringBuilder();
                }
                appendParameters(parameters, getParameterText());
            }
        }

        public synchronized StringBuilder getParameterText() {
            return parameterText;
        }

        public synchronized int getCount() {
            return count;
        }

        public synchronized String getSql() {
            return sql;
        }

        /**
         * The first text is stored as is, later ones are joined with "; ", and count rises on each
         * call.
         */
        public synchronized void addSql(String sql) {
            count++;
            if (this.sql == null) {
                this.sql = sql;
            } else {
                this.sql += "; " + sql;
            }
        }
    }

    /**
     * Tries the JDBC connection URL first, then toString, then a fixed text, each step ignoring
     * any Throwable.
     */
    @Override
    public String getUnrecordedCreationText(Object connection) {
        if (connection instanceof Connection) {
            try {
                Connection c1 = (Connection) connection;
                return c1.getMetaData().getURL();
            } catch (Throwable t) {
                // ignore
            }
        }
        if (connection != null) {
            try {
                return connection.toString();
            } catch (Throwable t) {
                // ignore
            }
        }
        return "<no connection info available>";
    }

    /**
     * Shared instance returned for null parameters when no builder was given, so callers must not
     * append to that result.
     */
    private static final StringBuilder EMPTY_BUILDER = new StringBuilder();

    /**
     * Appends " [key: value; key: value]" in the map's sorted order, e.g. {1=a, 2=b} gives " [1:
     * a; 2: b]"; creates a builder when result is null.
     */
    protected static StringBuilder appendParameters(SortedMap<?, ?> parameters, StringBuilder result) {
        if (parameters == null) {
            return result == null ? EMPTY_BUILDER : result;
        }
        if (result == null) {
            result = new StringBuilder();
        }
        result.append(" [");
        for (Iterator<? extends Map.Entry<?, ?>> it = parameters.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> entry = it.next();
            result.append(entry.getKey()).append(": ").append(entry.getValue());
            if (it.hasNext()) {
                result.append("; ");
            }
        }
        result.append("]");
        return result;
    }

    /**
     * Passed to LiteralMasker.maskLiterals; defaults to true.
     */
    protected boolean isSqlNormalized() {
        return true;
    }

    /**
     * Defaults to true; returning false keeps raw SQL for executes and reports SQL-text batches as
     * "unprepared batched execution".
     */
    protected boolean isParameterized() {
        return true;
    }

}
