package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.Reflection;
import com.zendeno.agent.util.Reflection.Types;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.Collection;
import java.util.Map;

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
        // A static slot shared by all instances; each construction replaces it with this probe.
        Recorder.probe = probe;
    }

    /**
     * Entry methods are the query interceptions and exit methods the batch ones; both are empty
     * here.
     */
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
        // Returns null here, so enterOperation and exitOperation throw NullPointerException unless
        // a subclass returns a state.
        return null;
    }

    /**
     * Starts the span operation on the outermost call: the description is the entity class for
     * finds, the query text for queries, the entity's class for the other operations.
     */
    public void enterOperation(int operationType, Class clazz, Object target, Object argument) {
        JpaProbe2.ThreadState threadState = getThreadState();
        ProbeState state = stateOf(threadState);
        // The depth counts even when not recording, so exits stay balanced. Recording is checked
        // only on the outermost entry.
        if (state.depth++ == 0 && contextImpl.isRecording()) {
            JpaProbe2.SpanState span = threadState.span;
            // An operation already running, such as one started by enterLoad, is kept and not
            // replaced.
            if (span.operation == null) {
                span.operation = new JpaProbe2.OperationPayload(contextImpl, describe(operationType, argument), operationType, probe.getCurrentOrigin(threadState));
                ProbeHandler.fillTimingAndId(contextImpl, span.operation);
                // While the span is active, actions run inside it are not deferred; see
                // enterAction.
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
        // The depth guard makes an exit without a matching entry do nothing.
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

    /**
     * A flush run inside an operation (the auto flush before a query) is timed apart; its time is
     * taken off the operation and its statements are not attached to it.
     */
    public void enterAutoFlush(Class clazz, Object session) {
        probe.startSpanTiming();
    }

    public void exitAutoFlush(Class clazz) {
        probe.stopSpanTiming();
    }

    /**
     * Cascades from a parent and the flush of an entity: what is scheduled inside takes the origin
     * of that entity.
     */
    public void enterEntity(Class clazz, Object target, Object entity) {
        probe.pushOrigin(getThreadState(), entity);
    }

    public void enterFlushEntity(Class clazz, Object target, Object event) {
        enterEntity(clazz, target, call(event, "getEntity"));
    }

    public void exitEntity(Class clazz) {
        probe.popOrigin();
    }

    /**
     * An entity that is scheduled (an action added to the queue), loaded or reattached remembers
     * the origin of the current operation; its statements, run later at a flush, are reported there.
     */
    public void recordOrigin(Class clazz, Object target, Object entity) {
        if (contextImpl.isRecording()) {
            JpaProbe2.ThreadState threadState = getThreadState();
            // With a null event class name, equals is false and nothing is unwrapped.
            if (entity != null && entity.getClass().getName().equals(entityEventClassName())) {
                entity = call(entity, "getEntity");
            } else if (entity != null && actionPackagePrefix() != null && entity.getClass().getName().startsWith(actionPackagePrefix())) {
                entity = subjectOf(entity);
            }
            if (entity != null) {
                threadState.originByObject.put(entity, probe.getCurrentOrigin(threadState));
            }
        }
    }

    /**
     * The execution of an action is the entity operation (insert, update, remove, collection
     * update or remove), deferred when it runs outside the operation that scheduled it.
     */
    public void enterAction(Class clazz, Object action) {
        JpaProbe2.ThreadState threadState = getThreadState();
        // The action's class name has to start with actionPackagePrefix. A null prefix throws
        // NullPointerException here, before the recording check.
        String name = action.getClass().getName().substring(actionPackagePrefix().length());
        // Example: EntityInsertAction gives INSERT, EntityDeleteAction gives REMOVE,
        // CollectionRemoveAction gives COLLECTION_REMOVE, and any other collection action gives
        // COLLECTION_UPDATE.
        int operationType = name.startsWith("Entity") ? (name.contains("Insert") ? JpaProbe2.INSERT : name.contains("Update") ? JpaProbe2.UPDATE : JpaProbe2.REMOVE) : (name.contains("Remove") ? JpaProbe2.COLLECTION_REMOVE : JpaProbe2.COLLECTION_UPDATE);
        Object subject = subjectOf(action);
        if (contextImpl.isRecording() && subject != null) {
            Object entity = subject;
            // Takes the collection types to be numbered at or above COLLECTION_REMOVE. A
            // collection with a remembered origin is reported under that origin and its role.
            if (operationType >= JpaProbe2.COLLECTION_REMOVE && threadState.originByObject.get(subject) != null) {
                entity = new JpaProbe2.NamedOrigin(threadState.originByObject.get(subject), String.valueOf(call(subject, "getRole")));
            }
            // The last argument is true when no span is active, so the operation is deferred.
            probe.startOperation(threadState, subject, entity, operationType, true, !threadState.span.isActive());
            threadState.entity.entity = subject;
        }
    }

    public void exitAction(Class clazz) {
        probe.clearEntityState(getThreadState());
    }

    public void exitActionWithError(Throwable t, Class clazz) {
        // On failure the state is detached rather than cleared.
        probe.detachState();
    }

    /**
     * Elements added to a persistent collection are gathered under it; a collection added to the
     * persistence context remembers the origin of the current operation.
     */
    public void recordCollectionEntry(Class clazz, Object collection, Object element) {
        if (contextImpl.isRecording()) {
            // Anything else is a collection added to the persistence context, recorded like a
            // scheduled entity.
            if (collection instanceof Collection || collection instanceof Map) {
                probe.addCollectionEntry(getThreadState(), collection, element);
            } else {
                recordOrigin(clazz, collection, element);
            }
        }
    }

    public void recordCollectionEntries(Class clazz, Object collection, Object elements) {
        // Keys are recorded first, then values; elements must be a Map or a Collection.
        if (elements instanceof Map) {
            recordCollectionEntries(clazz, collection, ((Map) elements).keySet());
            elements = ((Map) elements).values();
        }
        for (Object element : (Collection) elements) {
            recordCollectionEntry(clazz, collection, element);
        }
    }

    /**
     * An entity load outside an operation is a get of the loader's entity, emitted on its exit.
     */
    public void enterLoad(Class clazz, Object loader) {
        JpaProbe2.ThreadState threadState = getThreadState();
        // Unlike enterOperation, this does not raise the depth and leaves the span inactive. An
        // operation already running is kept.
        if (contextImpl.isRecording() && threadState.span.operation == null) {
            threadState.span.operation = new JpaProbe2.OperationPayload(contextImpl, String.valueOf(Reflection.FieldAccess.findField(clazz, "entityName").get(loader)), JpaProbe2.GET, probe.getCurrentOrigin(threadState));
            ProbeHandler.fillTimingAndId(contextImpl, threadState.span.operation);
        }
    }

    /**
     * The entity of an entity action, the collection of a collection action.
     */
    private static Object subjectOf(Object action) {
        Object subject = call(action, "getInstance");
        // The entity is tried first; a null entity falls back to the collection.
        return subject != null ? subject : call(action, "getCollection");
    }

    private static Object call(Object target, String methodName) {
        // A null target gives null without a method lookup.
        return target == null ? null : Reflection.getMethod(target.getClass(), methodName).invoke(target);
    }

    /**
     * The query string of a query object (getQueryString), or its text form where it has none.
     */
    protected static String queryText(Object query) {
        // Any failure, a missing method or a null query included, falls back to String.valueOf, so
        // a null query gives "null".
        try {
            Object text = Reflection.getMethod(query.getClass(), "getQueryString").invoke(query);
            if (text != null) {
                return text.toString();
            }
        } catch (Throwable t) {
            // no query string
        }
        return String.valueOf(query);
    }

    private static String describe(int operationType, Object argument) {
        if (argument instanceof Class) {
            return ((Class) argument).getName();
        } else if (argument instanceof String) {
            return (String) argument;
        } else if (operationType <= JpaProbe2.FILTER) {
            return queryText(argument);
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
        /**
         * Counts nesting per thread and probe; only the outermost entry and exit act.
         */
        int depth;
    }
}
