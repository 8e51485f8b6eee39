/*
 * Supplies the bytecode hooks for Hibernate's session implementation, split into read calls
 * (queryInterceptions) and write calls (batchInterceptions), plus the names and per-thread state
 * the base class asks for. Every hook passes only the first argument on enter: the entity class or
 * entity name for get and load, and the entity object for the write calls. Its per-thread state is
 * the session tracker, which is separate from the trackers the other persistence probes select.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * Operations of the Hibernate session API: get and load, save and persist, update and merge,
 * delete. The owner suffix is the operation type handed to enterOperation.
 */
public class HibernateProbe extends AbstractProbe {

    /**
     * JVM internal name with slashes; the hooks sit on this implementation class, not on the
     * Session interface.
     */
    static final String SESSION_IMPL_CLASS = "org/hibernate/internal/SessionImpl";

    public HibernateProbe(JpaProbe2 probe, boolean queryMode) {
        super(probe, queryMode);
    }

    @Override
    public InterceptionMethod[] queryInterceptions() {
        // get and load each have a Class overload and a String entity-name overload, and all four
        // hooks share owner op_4 and this flag value.
        int flags = 256;
        int[] firstArgument = {0};
        return new InterceptionMethod[] {
                new InterceptionDefinition(SESSION_IMPL_CLASS, "get", "(Ljava/lang/Class;Ljava/io/Serializable;)Ljava/lang/Object;", flags).setOwner("op_4").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(SESSION_IMPL_CLASS, "get", "(Ljava/lang/String;Ljava/io/Serializable;)Ljava/lang/Object;", flags).setOwner("op_4").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(SESSION_IMPL_CLASS, "load", "(Ljava/lang/Class;Ljava/io/Serializable;)Ljava/lang/Object;", flags).setOwner("op_4").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(SESSION_IMPL_CLASS, "load", "(Ljava/lang/String;Ljava/io/Serializable;)Ljava/lang/Object;", flags).setOwner("op_4").setEnterParameterIndices(firstArgument),
        };
    }

    @Override
    public InterceptionMethod[] batchInterceptions() {
        // save and persist share op_6, and update and merge share op_7; only the one-argument
        // overloads with exactly these descriptors are listed.
        int flags = 256;
        int[] firstArgument = {0};
        return new InterceptionMethod[] {
                new InterceptionDefinition(SESSION_IMPL_CLASS, "save", "(Ljava/lang/Object;)Ljava/io/Serializable;", flags).setOwner("op_6").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(SESSION_IMPL_CLASS, "persist", "(Ljava/lang/Object;)V", flags).setOwner("op_6").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(SESSION_IMPL_CLASS, "update", "(Ljava/lang/Object;)V", flags).setOwner("op_7").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(SESSION_IMPL_CLASS, "merge", "(Ljava/lang/Object;)Ljava/lang/Object;", flags).setOwner("op_7").setEnterParameterIndices(firstArgument),
                new InterceptionDefinition(SESSION_IMPL_CLASS, "delete", "(Ljava/lang/Object;)V", flags).setOwner("op_5").setEnterParameterIndices(firstArgument),
        };
    }

    @Override
    protected String entityEventClassName() {
        // Dotted Java name, unlike the slashed internal names used for the hooks.
        return "org.hibernate.event.spi.SaveOrUpdateEvent";
    }

    @Override
    protected String actionPackagePrefix() {
        return "org.hibernate.action.internal.";
    }

    @Override
    protected AbstractProbe.ProbeState stateOf(JpaProbe2.ThreadState threadState) {
        return threadState.getSessionTracker();
    }

    public static class SessionTracker extends AbstractProbe.ProbeState {
    }
}
