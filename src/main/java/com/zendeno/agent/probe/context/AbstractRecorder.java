/*
 * Defines what a recorder must do for a ProbeContext2: take payloads and events, find or create
 * control objects for instrumented objects, and report whether recording is active or data is
 * pending. The constructor keeps the probe, metadata and owning context for subclasses and picks
 * up the metadata's custom-type telemetry descriptors.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ClassModeCache;
import com.zendeno.agent.probe.event.PrimaryProbeEvent;
import com.zendeno.agent.probe.intercept.InterceptorRecorder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.agent.util.collections.stats.IdKeyedMap;
import com.zendeno.api.agent.probe.Probe;

import java.util.List;

/**
 * Base class for the recorders that store the events and payloads of a probe context.
 */
public abstract class AbstractRecorder implements InterceptorRecorder {

    public abstract void recordPayload(ProbeThreadManager manager, BasePayloadInfo payload);

    public abstract void storePayload(BasePayloadInfo payloadInfo);

    public abstract void recordEvent(PrimaryProbeEvent event, int logicalThreadId);

    public abstract void recordObject(Object object);

    /**
     * The context passes create as true for open events and useIdentity (its hotspot flag) as true
     * for close events; clean is true except on state-only lookups such as markClosed.
     */
    public abstract ControlObject findStructure(ProbeThreadManager manager, Object object, boolean create, boolean useIdentity, boolean clean);

    public abstract ControlObject findStructureFor(Object key, Object object);

    public abstract boolean isRecordingActive();

    public abstract boolean hasPendingRecords();

    public abstract ClassModeCache createDescriptor();

    public abstract Object lookupValue(Object targetObject);

    public abstract void writePayload(BasePayloadInfo payloadInfo);
    public abstract void updatePayload(BasePayloadInfo basePayloadInfo);

    public abstract void removePayload(BasePayloadInfo payloadInfo);

    protected MetaDataImpl metaData;

    protected ProbeContext2 context;
    protected Probe probe;

    protected IdKeyedMap<List<ProbeTelemetry>> telemetryDescriptors;

    protected AbstractRecorder(Probe probe, MetaDataImpl metaData, ProbeContext2 context) {
        this.probe = probe;
        this.metaData = metaData;
        this.context = context;
        // telemetryDescriptors stays null unless metadata exists and its descriptor map is
        // non-null and non-empty, so subclasses must null-check it rather than expect an empty
        // map.
        if (metaData != null && metaData.getCustomTypeToTelemetryDescriptors() != null) {
            if (metaData.getCustomTypeToTelemetryDescriptors().size() > 0) {
                telemetryDescriptors = metaData.getCustomTypeToTelemetryDescriptors();
            }
        }
    }

}
