/*
 * Intercepts the Cassandra driver's Session and SessionManager execute and executeAsync calls,
 * turns each statement into a text description, and leaves creating and completing the statement
 * record to subclasses. Each thread gets its own StatementContext, which is a PayloadSlot.
 * onBeforeCall starts a StatementInfo only when recording is on and context.enter succeeds;
 * onAfterCall gets the info back from context.exit, calculates its time, and calls finishStatement
 * and then onStatementEnd. The context also caches reflective lookups that read the query text
 * from bound statements.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.lang.reflect.Method;

/**
 * Intercepts Cassandra statement executions
 * In order to capture queries and prepared statements we have to keep track of the execution of prepared statements
 */
public abstract class AbstractCassandraProbe extends AbstractInterceptorProbe {

    /**
     * Statement kinds passed to startStatement; they are 0 and 1, in the same order as the two
     * custom type names declared in getMetaData.
     */
    public static final int PLAIN_STATEMENT = 0;
    public static final int BOUND_STATEMENT = 1;

    /**
     * Compared with the method argument in buildDescription; the owner names in
     * getInterceptionMethods end in _0 and _1, the same two values.
     */
    private static final int SYNC = 0;
    private static final int ASYNC = 1;

    /**
     * Holds state that is associated with the method invocations
     */
    protected static class StatementContext extends PayloadSlot<StatementInfo> {
        /**
         * Each field starts as UNRESOLVED_METHOD and is replaced by whatever resolveMethod
         * returns, so the lookup result is kept in this per-thread context for later calls.
         */
        Method preparedStatementMethod = UNRESOLVED_METHOD,
                queryStringMethod = UNRESOLVED_METHOD;

        private StatementContext(AbstractInterceptorProbe probe) {
            super(probe);
        }

        /*
         * Related to BoundStatements
         * A PreparedStatement contains the string of the query,
         * a BoundStatement holds a reference to the PreparedStatement
         * */

        public Object getPreparedStatement(Object boundStatement) {
            // The method is looked up by name, through reflection, on the runtime class of the
            // statement passed in.
            preparedStatementMethod = resolveMethod(preparedStatementMethod, boundStatement.getClass(), "preparedStatement");
            return invokeMethod(preparedStatementMethod, boundStatement);
        }

        public Object getQueryString(Object preparedStatement) {
            queryStringMethod = resolveMethod(queryStringMethod, preparedStatement.getClass(), "getQueryString");
            return invokeMethod(queryStringMethod, preparedStatement);
        }
    }

    /**
     * Each thread creates its own context on first use, so the enter/exit state and the cached
     * methods are never shared between threads.
     */
    private ThreadLocal<StatementContext> threadContext = new ThreadLocal<StatementContext>() {
        protected StatementContext newContext() {
            return new StatementContext(AbstractCassandraProbe.this);
        }

        protected StatementContext initialValue() {
            return newContext();
        }
    };

    protected abstract StatementInfo startStatement(StatementContext context, int kind, String statementDescription);

    protected abstract void finishStatement(StatementContext context, StatementInfo info);

    /**
     * Returns null while recording is off, so onBeforeCall then does nothing.
     */
    protected StatementContext getActiveContext() {
        return contextImpl.isRecording() ? getContext() : null;
    }

    public StatementContext getContext() {
        return threadContext.get();
    }

    /**
     * Declares a payload probe with events and telemetry, plus two custom telemetry values:
     * statements per second and average execution time in microseconds.
     */
    public ProbeMetaData getMetaData() {
        MetaDataImpl impl = (MetaDataImpl) ProbeMetaData.create("Cassandra").payload(true)
                .events(true).telemetry(true).controlObjectView(false);

        impl.customTypeNames(new String[] {
                "Statement execution",
                "Prepared statement execution"
        });
        impl.addCustomTelemetry("Executed Statements", Unit.PER_SECOND, 1f, "es", true);
        impl.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 1f, "at", true);

        return impl;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        final int modifiers = 24832;
        // In all four interceptions, parameter 0, the statement, is passed to onBeforeCall as its
        // statement argument.
        return new InterceptionMethod[] {
                new InterceptionDefinition("com.datastax.driver.core.Session", "execute", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;", modifiers).setEnterParameterIndices(new int[]{0}).setOwner("execute_0"),
                new InterceptionDefinition("com.datastax.driver.core.Session", "executeAsync", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;", modifiers).setEnterParameterIndices(new int[]{0}).setOwner("execute_1"),
                new InterceptionDefinition("com.datastax.driver.core.SessionManager", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", modifiers).setEnterParameterIndices(new int[]{0}).setOwner("execute_0"),
                new InterceptionDefinition("com.datastax.driver.core.SessionManager", "executeAsync", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;", modifiers).setEnterParameterIndices(new int[]{0}).setOwner("execute_1")
        };

    }

    public void onBeforeCall(int method, Class cls, Object thisObj, Object statement) {
        StatementContext context = getActiveContext();

        if (context != null) {
            boolean success = context.enter();
            if (success) {
                int kind = kindOf(statement);
                String description = buildDescription(context, method, kind, statement);
                StatementInfo info = startStatement(context, kind, description);
                // Timing and id are filled in after startStatement has created the info.
                ProbeHandler.fillTimingAndId(contextImpl, info);
            }
        }
    }

    public void onAfterCall(int method, Class cls) {
        // Uses getContext rather than getActiveContext, so exit is called even when recording is
        // off; a null info skips the rest.
        StatementContext context = getContext();

        final StatementInfo info = context.exit(this);
        if (info != null) {
            info.calculateTime(contextImpl);
            finishStatement(context, info);
            onStatementEnd(context, info);
        }
    }

    /**
     * Empty hook that subclasses may override; it runs after finishStatement.
     */
    protected void onStatementEnd(StatementContext context, StatementInfo info) {

    }

    private int kindOf(Object statement) {
        // Only an exact class-name match counts as bound; any other class, including subclasses,
        // is treated as a plain statement.
        if (statement.getClass().getName().equals("com.datastax.driver.core.BoundStatement")) {
            return BOUND_STATEMENT;
        }

        return PLAIN_STATEMENT;
    }

    /**
     * An async bound statement whose query is SELECT * FROM t gives "[Async] SELECT * FROM t". If
     * the prepared statement or the query string is null, the text becomes "<unknown>". A plain
     * statement uses its toString, and any sync value other than ASYNC adds no prefix.
     */
    private String buildDescription(StatementContext context, int sync, int kind, Object statement) {
        final StringBuilder sb = new StringBuilder();
        Object preparedStatement;
        Object queryString;

        switch (sync) {
            case SYNC:
                break;

            case ASYNC:
                sb.append("[Async] ");
                break;
        }

        switch (kind) {
            case BOUND_STATEMENT:
                preparedStatement = context.getPreparedStatement(statement);
                if (preparedStatement != null) {
                    queryString = context.getQueryString(preparedStatement);
                    if (queryString != null) {
                        sb.append(queryString);
                    } else {
                        sb.append("<unknown>");
                    }
                } else {
                    sb.append("<unknown>");
                }
                break;

            case PLAIN_STATEMENT:
                sb.append(statement);
                break;
        }

        return sb.toString();
    }

    protected boolean isSkipped() {
        return false;
    }

    protected static class StatementInfo extends BasePayloadInfo {
        private String statement;
        private int operationIndex;

        public StatementInfo(ProbeContext2 probeContext, int operationIndex, String statement, MetaDataImpl metaData) {
            // With metadata, the description is the operation name for operationIndex followed by
            // the statement text; without metadata, it is the statement text alone.
            super(probeContext, metaData == null ? statement : metaData.getOperationName(operationIndex) + statement);
            this.operationIndex = operationIndex;
            this.statement = statement;
        }

        int getOperationIndex() {
            return operationIndex;
        }

        public int getType() {
            // -36 is also the id given to the builtin.CassandraProbe context in ProbeRegistry.
            return -36;
        }

        /**
         * Returns the statement and then clears it, so a second call returns null.
         */
        public String takeStatement() {
            try {
                return statement;
            } finally {
                statement = null;
            }
        }

        /**
         * Lets a pooled info object be reused; like the constructor it sets the statement field.
         */
        public StatementInfo reinitialize(ProbeContext2 probeContext, int operationIndex, String statement, MetaDataImpl metaData) {
            // Overwrites the same fields and description that the constructor sets and returns
            // this same object, so it can be reused in place.
            this.operationIndex = operationIndex;
            this.statement = statement;
            setDescription(probeContext, metaData == null ? statement : metaData.getOperationName(operationIndex) + statement);
            return this;
        }
    }
}
