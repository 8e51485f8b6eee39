/*
 * Hooks the JPA EntityManager with the same owner suffixes HibernateProbe uses for the matching
 * session calls: reads as op_4, persist as op_6, merge as op_7 and remove as op_5. Each hook
 * passes its first argument on enter, which is the entity class for reads and the entity for
 * writes. Its per-thread state is the cache tracker, separate from the session and HQL trackers.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * Operations of the JPA entity manager: find, persist, merge, remove. The owner suffix is the
 * operation type handed to enterOperation.
 */
public class JpaProbe extends AbstractProbe {

    /**
     * Interface name, so any EntityManager implementation is covered by these hooks.
     */
    static final String ENTITY_MANAGER_CLASS = "javax/persistence/EntityManager";

    public JpaProbe(JpaProbe2 probe, boolean queryMode) {
        super(probe, queryMode);
    }

    @Override
    public InterceptionMethod[] queryInterceptions() {
        int flags = 8224;
        int[] firstArgument = {0};
        // getReference is grouped with find under op_4, so both count as the same operation type.
        return new InterceptionMethod[] {
                new InterceptionDefinition(ENTITY_MANAGER_CLASS, "find", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", flags).setOwner("op_4").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(ENTITY_MANAGER_CLASS, "getReference", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", flags).setOwner("op_4").setEnterParameterIndices(firstArgument),
        };
    }

    @Override
    public InterceptionMethod[] batchInterceptions() {
        int flags = 8224;
        int[] firstArgument = {0};
        return new InterceptionMethod[] {
                new InterceptionDefinition(ENTITY_MANAGER_CLASS, "persist", "(Ljava/lang/Object;)V", flags).setOwner("op_6").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(ENTITY_MANAGER_CLASS, "merge", "(Ljava/lang/Object;)Ljava/lang/Object;", flags).setOwner("op_7").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(ENTITY_MANAGER_CLASS, "remove", "(Ljava/lang/Object;)V", flags).setOwner("op_5").setEnterParameterIndices(firstArgument),
        };
    }

    @Override
    protected AbstractProbe.ProbeState stateOf(JpaProbe2.ThreadState threadState) {
        // Selects the cache tracker rather than the session tracker that HibernateProbe uses.
        return threadState.getCacheTracker();
    }

    public static class CacheTracker extends AbstractProbe.ProbeState {
    }
}
