package com.zendeno.agent.probe.hibernate;

/**
 * Static entry points of the persistence probes into the shared JpaProbe2: operations scoped by a
 * key (a batch, a statement, an action) whose time is spread over the entities gathered for that
 * key. All persistence probes report into the one JpaProbe2 that ProbeRegistry creates.
 */
class Recorder {

    /**
     * Static and shared by every method here; none of them may run before it is assigned.
     */
    static JpaProbe2 probe;

    /**
     * Opens the collection scope of the key with the entities gathered for it, or deepens it.
     */
    static void recordOperationEntry(JpaProbe2.ThreadState threadState, Object key, boolean keepAlive) {
        probe.finishOperation(threadState, key, keepAlive);
    }

    /**
     * Leaves a level; the outermost exit spreads the collection's time over its entities.
     */
    static void recordOperationExit(JpaProbe2.ThreadState threadState) {
        // Each entry must be matched by exactly one exit or error call, or the levels stay
        // unbalanced.
        probe.completeOperation(threadState);
    }

    /**
     * Leaves a level without spreading anything.
     */
    static void recordOperationError(JpaProbe2.ThreadState threadState) {
        probe.exitOperation(threadState);
    }

    /**
     * Gathers the entity under the statement key; a null entity means the entity of the current
     * scope.
     */
    static void recordStatement(JpaProbe2.ThreadState threadState, Object statement, Object entity) {
        // A null statement gathers nothing, whereas a null entity is passed on.
        if (statement != null) {
            probe.addCollectionEntry(threadState, statement, entity);
        }
    }

    /**
     * Emits the pending span operation of the current thread; an operation still running (a load
     * inside a get) is left to its own exit.
     */
    static void flushRecording() {
        // isActive tells whether an operation is still running on this thread.
        if (!probe.getThreadState().span.isActive()) {
            probe.exitSpan();
        }
    }

    /**
     * Drops the pending span operation of the current thread, unless an operation is still running.
     */
    static void finishRecording() {
        if (!probe.getThreadState().span.isActive()) {
            probe.resetSpan();
        }
    }
}
