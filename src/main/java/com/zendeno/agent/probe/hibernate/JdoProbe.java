/*
 * Hooks the JDO PersistenceManager and Query interfaces. As a subclass of HqlProbe it shares the
 * HQL tracker as its per-thread state and inherits enterQuery. getObjectById, makePersistent and
 * deletePersistent pass their first argument on enter, under op_4, op_6 and op_5.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * Operations of the JDO persistence manager (getObjectById, makePersistent, deletePersistent)
 * and JDOQL query executions, described by the query text.
 */
public class JdoProbe extends HqlProbe {

    /**
     * Interface names, so the hooks target the JDO API types rather than one implementation class.
     */
    static final String PERSISTENCE_MANAGER_CLASS = "javax/jdo/PersistenceManager";
    static final String QUERY_CLASS = "javax/jdo/Query";

    public JdoProbe(JpaProbe2 probe, boolean queryMode) {
        super(probe, queryMode);
    }

    @Override
    public InterceptionMethod[] queryInterceptions() {
        int flags = 8224;
        int[] firstArgument = {0};
        // The three Query execute variants use owner query_0 and set no parameter indices, so
        // neither the parameter array nor the map is passed on enter.
        return new InterceptionMethod[] {
                new InterceptionDefinition(PERSISTENCE_MANAGER_CLASS, "getObjectById", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", flags).setOwner("op_4").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(QUERY_CLASS, "execute", "()Ljava/lang/Object;", flags).setOwner("query_0"),
                new InterceptionDefinition(QUERY_CLASS, "executeWithArray", "([Ljava/lang/Object;)Ljava/lang/Object;", flags).setOwner("query_0"),
                new InterceptionDefinition(QUERY_CLASS, "executeWithMap", "(Ljava/util/Map;)Ljava/lang/Object;", flags).setOwner("query_0"),
        };
    }

    @Override
    public InterceptionMethod[] batchInterceptions() {
        int flags = 8224;
        int[] firstArgument = {0};
        return new InterceptionMethod[] {
                new InterceptionDefinition(PERSISTENCE_MANAGER_CLASS, "makePersistent", "(Ljava/lang/Object;)Ljava/lang/Object;", flags).setOwner("op_6").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(PERSISTENCE_MANAGER_CLASS, "deletePersistent", "(Ljava/lang/Object;)V", flags).setOwner("op_5").setEnterParameterIndices(firstArgument),
        };
    }
}
