package com.zendeno.api.agent.probe;

/**
 * Describes a probe: whether it records payloads, events, telemetries and a control object view.
 * Created with <code>ProbeMetaData.create(name)</code>; the setters return the meta data for chaining.
 */
public interface ProbeMetaData {

    /**
     * The implementation is part of the agent, so it is looked up by name.
     */
    static ProbeMetaData create(String name) {
        try {
            // The class is loaded by name at run time, so this interface compiles without the
            // agent on the class path.
            return (ProbeMetaData) Class.forName("com.zendeno.agent.probe.structures.MetaDataImpl").getConstructor(String.class).newInstance(name);
        } catch (Exception e) {
            // Any reflection failure, such as a missing class or constructor, becomes an unchecked
            // IllegalStateException that keeps the cause.
            throw new IllegalStateException("probe meta data not available", e);
        }
    }

    ProbeMetaData description(String description);

    ProbeMetaData payload(boolean payload);

    ProbeMetaData events(boolean events);

    ProbeMetaData telemetry(boolean telemetry);

    ProbeMetaData controlObjectView(boolean controlObjectView);
}
