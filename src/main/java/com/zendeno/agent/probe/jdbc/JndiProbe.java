/*
 * Times JNDI name operations: lookup and lookupLink on InitialContext, and three search overloads
 * on InitialDirContext, each passing its first argument, the name, on enter. onEnter starts a
 * payload only for the outermost call while recording, and onExit records it with a custom event.
 * onFailure goes through onExit, so lookups that throw are recorded too.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.errors.ThreadTimers;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * Times JNDI lookups and directory searches on the initial context; the payload is the operation
 * with the looked-up name, for example "lookup: java:comp/env/jdbc/ds".
 */
public class JndiProbe extends AbstractInterceptorProbe {

    private static final String INITIAL_CONTEXT_CLASS = "javax/naming/InitialContext";
    /**
     * search is hooked only on this class, and lookups only on InitialContext.
     */
    private static final String INITIAL_DIR_CONTEXT_CLASS = "javax/naming/directory/InitialDirContext";

    /**
     * Custom types, also the owner suffix of the hooks: lookup_0, search_1.
     */
    public static final int LOOKUP_TYPE = 0;
    /**
     * The types index OPERATION_NAMES and customTypeNames in the same order.
     */
    public static final int SEARCH_TYPE = 1;

    /**
     * Each prefix ends in ": " so the name is appended directly, as in "search: ou=people" for
     * type 1.
     */
    private static final String[] OPERATION_NAMES = {"lookup: ", "search: "};

    /**
     * Per-thread nesting of entered calls; every enter is matched by a pop in onExit, also when
     * onExit is reached through onFailure.
     */
    private ThreadTimers timers = new ThreadTimers();

    public InterceptionMethod[] getInterceptionMethods() {
        int flags = 8224;
        // Index 0 is the name in every overload, whether String or Name; search filters, controls
        // and attributes are not passed.
        int[] nameParam = {0};
        return new InterceptionMethod[] {
                new InterceptionDefinition(INITIAL_CONTEXT_CLASS, "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", flags).setOwner("lookup_0").setEnterParameterIndices(nameParam),
                new InterceptionDefinition(INITIAL_CONTEXT_CLASS, "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).setOwner("lookup_0").setEnterParameterIndices(nameParam),
                new InterceptionDefinition(INITIAL_CONTEXT_CLASS, "lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;", flags).setOwner("lookup_0").setEnterParameterIndices(nameParam),
                new InterceptionDefinition(INITIAL_CONTEXT_CLASS, "lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).setOwner("lookup_0").setEnterParameterIndices(nameParam),
                new InterceptionDefinition(INITIAL_DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setOwner("search_1").setEnterParameterIndices(nameParam),
                new InterceptionDefinition(INITIAL_DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setOwner("search_1").setEnterParameterIndices(nameParam),
                new InterceptionDefinition(INITIAL_DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", flags).setOwner("search_1").setEnterParameterIndices(nameParam),
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl result = (MetaDataImpl) ProbeMetaData.create("JNDI")
                .payload(true)
                .events(true)
                .telemetry(true);
        result.customTypeNames(new String[] {"Lookup", "Search"});
        // Both this count and the average below cover searches as well as lookups.
        result.addCountTelemetry("Lookups", new int[] {LOOKUP_TYPE, SEARCH_TYPE}, "lu", true);
        result.startTelemetryGroup("Lookup Duration");
        result.addAverageDurationTelemetry("Average Lookup Duration", new int[] {LOOKUP_TYPE, SEARCH_TYPE}, "ld", true);
        return result;
    }

    /**
     * The timer is entered even when not recording, so the exit always pops a matching frame; only
     * the outermost of nested lookups (a context delegating to another) is recorded.
     */
    public void onEnter(int type, Class callingClass, Object context, Object name) {
        ThreadTimers.ThreadTimer timer = timers.get();
        if (timer.enter() && contextImpl.isRecording()) {
            // String concatenation uses the name's toString, and a null name gives "lookup: null".
            JndiPayloadInfo payloadInfo = new JndiPayloadInfo(contextImpl, OPERATION_NAMES[type] + name, type);
            ProbeHandler.fillTimingAndId(contextImpl, payloadInfo);
            timer.start(payloadInfo);
        }
    }

    public void onExit(int type, Class callingClass) {
        // Null for nested frames or for calls entered while not recording, which then record
        // nothing.
        JndiPayloadInfo payloadInfo = (JndiPayloadInfo) timers.pop();
        if (payloadInfo != null) {
            payloadInfo.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payloadInfo);
            // The type comes from the payload, that is, from the outermost call's operation.
            contextImpl.addEvent(contextImpl.createCustomEvent(payloadInfo, payloadInfo.operationType, null));
        }
    }

    /**
     * A failed lookup (NamingException) is recorded like a successful one: its time was spent.
     */
    public void onFailure(int type, Throwable t, Class callingClass) {
        // Going through onExit also pops the timer frame, keeping the nesting balanced.
        onExit(type, callingClass);
    }

    private static class JndiPayloadInfo extends BasePayloadInfo {
        /**
         * Kept so onExit, and the failure path through it, can build the event without the type
         * argument.
         */
        private final int operationType;

        public JndiPayloadInfo(ProbeContext2 context, String description, int operationType) {
            super(context, description);
            this.operationType = operationType;
        }

        @Override
        public int getType() {
            return -3;
        }
    }
}
