package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.Reflection.Types;
import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * Base of the persistence probes that report into the shared JpaProbe2: query interceptions are
 * the entry methods, batch interceptions the exit methods (left out in query mode). A persistence
 * API call is one span operation of the thread, emitted with the JDBC payloads run inside it when
 * the outermost call returns. The base itself intercepts nothing.
 */
public class AbstractProbe extends AbstractJpaInterceptor {

    private static final InterceptionMethod[] NONE = new InterceptionMethod[0];

    public AbstractProbe(JpaProbe2 probe, boolean queryMode) {
        super(probe, queryMode);
        Recorder.probe = probe;
    }

    public InterceptionMethod[] getEntryMethods() {
        return queryInterceptions();
    }

    public InterceptionMethod[] getExitMethods() {
        return batchInterceptions();
    }

    public InterceptionMethod[] queryInterceptions() {
        return NONE;
    }

    public InterceptionMethod[] batchInterceptions() {
        return NONE;
    }

    public void recordStatement(Class clazz, Object target) {
    }

    /**
     * Fully qualified name of the library's save-or-update event, or null.
     */
    protected String entityEventClassName() {
        return null;
    }

    /**
     * Package prefix of the library's action classes, or null.
     */
    protected String actionPackagePrefix() {
        return null;
    }

    /**
     * The per-thread state of this probe, kept on the thread state of the shared probe.
     */
    protected ProbeState stateOf(JpaProbe2.ThreadState threadState) {
        return null;
    }

    /**
     * Starts the span operation on the outermost call: the description is the entity class for
     * finds, the query text for queries, the entity's class for the other operations.
     */
    public void enterOperation(int operationType, Class clazz, Object target, Object argument) {
        JpaProbe2.ThreadState threadState = getThreadState();
        ProbeState state = stateOf(threadState);
        if (state.depth++ == 0 && contextImpl.isRecording()) {
            JpaProbe2.SpanState span = threadState.span;
            if (span.operation == null) {
                span.operation = new JpaProbe2.OperationPayload(contextImpl, describe(operationType, argument), operationType, probe.getCurrentOrigin(threadState));
                ProbeHandler.fillTimingAndId(contextImpl, span.operation);
                span.setActive(true);
            }
        }
    }

    /**
     * The outermost exit emits the span operation.
     */
    public void exitOperation(Class clazz) {
        JpaProbe2.ThreadState threadState = getThreadState();
        ProbeState state = stateOf(threadState);
        if (state.depth > 0 && --state.depth == 0) {
            threadState.span.setActive(false);
            probe.exitSpan();
        }
    }

    /**
     * A failing operation is emitted like a finished one: the time and the statements were spent.
     */
    public void exitOperationWithError(Throwable t, Class clazz) {
        exitOperation(clazz);
    }

    private static String describe(int operationType, Object argument) {
        if (argument instanceof Class) {
            return ((Class) argument).getName();
        } else if (argument instanceof String || operationType <= JpaProbe2.FILTER) {
            return String.valueOf(argument);
        } else if (argument != null) {
            return argument.getClass().getName();
        }
        return "";
    }

    /**
     * Fields and methods of the library resolved once per thread, and the nesting depth of the
     * probe's operations.
     */
    public static class ProbeState extends Types {
        int depth;
    }
}
