package com.zendeno.agent.probe.hibernate;

/**
 * Base of the probes for query-language queries: a query object is described by its query string
 * (getQueryString), or by its text form where it has none.
 */
public class HqlProbe extends AbstractProbe {

    public HqlProbe(JpaProbe2 probe, boolean queryMode) {
        super(probe, queryMode);
    }

    /**
     * The owner suffix is the operation type (QUERY, SQL_QUERY, FILTER).
     */
    public void enterQuery(int operationType, Class clazz, Object query) {
        // queryText is evaluated before enterOperation is called, on every entry.
        enterOperation(operationType, clazz, query, queryText(query));
    }

    @Override
    protected AbstractProbe.ProbeState stateOf(JpaProbe2.ThreadState threadState) {
        // Shared by every subclass that does not override it, JdoProbe included.
        return threadState.getHqlTracker();
    }

    public static class ProbeState extends AbstractProbe.ProbeState {
    }
}
