/*
 * Records every class load as a custom event and tracks recorded class loaders as open control
 * objects. The agent calls onClassLoad directly, since the probe declares no interception methods.
 * The open-event creator stores each structure with its control object in a reference-keyed map,
 * and when the map drops an entry its listener turns the control object into an event.
 * setConfiguration and setRecording keep the agent's class-probe recording switch in step with the
 * probe's mode and recording state.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.event.PrimaryProbeEvent;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collections.ReferenceKeyMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Collections;
import java.util.Map;

public class ClassLoaderProbe extends AbstractInterceptorProbe {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ClassLoaderProbe instance = new ClassLoaderProbe();

    /**
     * Keys are the structures passed to the open-event creator and values are their control
     * objects. The synchronized wrapper guards puts from createOpenEvent and the removals that
     * fire EntryListener.
     */
    private Map<Object, ControlObject> recordedObjects = Collections.synchronizedMap(new ReferenceKeyMap<>().withRemovalListener(new EntryListener()));

    public static ClassLoaderProbe getInstance() {
        return instance;
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("ClassLoader").payload(false).events(true).telemetry(true).controlObjectView(true);
        metaData.uncappedEvents(true).untimed(true).heapWalkerControlObject(true);

        metaData.closeTypeName("Collected");
        metaData.customTypeNames(new String[]{"Class load"});

        // The single index 0 is shared by the count telemetry and the sum group, so both refer to
        // custom type 0, the "Class load" name set above.
        int[] combined = new int[]{0};
        metaData.addCountTelemetry("Class loads", combined, "cl", false);
        metaData.addOpenControlObjectTelemetry("Recorded Class Loaders", "cl");
        metaData.addSumGroup("Class", combined);

        return metaData;
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[0];
    }

    public void onClassLoad(Class clazz, ClassLoader classLoader) {
        if (contextImpl.isRecording()) {
            // Type 0 selects the "Class load" custom type, and the class name becomes the event
            // description.
            PrimaryProbeEvent e = (PrimaryProbeEvent) contextImpl.createCustomEvent(clazz.getName(), 0, classLoader);
            contextImpl.addEvent(e);
        }
    }

    @Override
    public ProbeRecorder.OpenEventCreator getOpenEventCreator() {
        return new ProbeRecorder.OpenEventCreator() {
            public ProbeEvent createOpenEvent(Object structure) {
                // remember the control object of the new event
                PrimaryProbeEvent event = (PrimaryProbeEvent) contextImpl.createOpenEvent(structure.getClass().getName(), structure);
                // Keeping the control object lets EntryListener build an event for this structure
                // once the map removes it.
                recordedObjects.put(structure, event.getControlObject());

                return event;
            }
        };
    }

    @Override
    public void setConfiguration(XmlProbeBase configuration, ProbeCallback mode, boolean update) {
        super.setConfiguration(configuration, mode, update);

        // DISABLED always switches agent recording off, while ENABLED only switches it on if the
        // probe is already recording; any other mode leaves the agent flag unchanged.
        if (mode == ProbeCallback.DISABLED) {
            Agent.setClassProbeRecording(false);
        } else if (mode == ProbeCallback.ENABLED && this.recording) {
            Agent.setClassProbeRecording(true);
        }
    }

    @Override
    public void setRecording(boolean recordingEnabled, boolean immediate) {
        super.setRecording(recordingEnabled, immediate);

        // Forwarded only while the probe is enabled, so a disabled probe cannot turn agent-side
        // recording back on.
        if (enabled) {
            Agent.setClassProbeRecording(recordingEnabled);
        }
    }

    @Override
    public void expungeStaleEntries() {
        super.expungeStaleEntries();
        // Any stale entries purged by this lookup pass through EntryListener, which emits their
        // events.
        recordedObjects.containsKey(null); // trigger expungeStaleEntries
    }

    private class EntryListener implements ReferenceKeyMap.RemovalListener<ControlObject> {
        public void onRemoved(ControlObject controlObject) {
            if (contextImpl.isRecording()) {
                // Outside recording, the removed entry is dropped without producing an event.
                contextImpl.addEvent(contextImpl.createEventFromStructure(controlObject));
            }
        }
    }
}
