/*
 * Common state for probes: the probe context, the metadata, the recording flags and an enabled
 * switch, plus forwarding of failures to the context's recorder.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.context.AbstractRecorder;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.intercept.InterceptorRecorder;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

public abstract class BaseProbe implements Probe {

    protected static int COLOR_GREEN = 0xFF00C400;
    protected static int COLOR_BLUE = 0xFF0000DC;
    protected static int COLOR_GREEN_VARIANT = 0xFFC8FF64;
    protected static int COLOR_BLUE_VARIANT = 0xFF64C8FF;

    protected ProbeContext2 contextImpl;
    protected MetaDataImpl metaData;

    protected boolean recording;
    protected boolean eventRecording;

    protected boolean enabled = true;

    protected BaseProbe() {
        try {
            // Calls the overridable getMetaData during construction, before subclass field
            // initializers have run, so an override must not rely on its own instance fields. A
            // result that is not a MetaDataImpl throws ClassCastException, which is caught as
            // well.
            metaData = (MetaDataImpl) getMetaData();
        } catch (Throwable t) {
            // metaData stays null if the subclass cannot provide it
        }
    }

    public ProbeMetaData getMetaData() {
        // The default gives no metadata, so metaData stays null unless a subclass overrides this.
        return null;
    }

    public void setConfiguration(XmlProbeBase p, ProbeCallback callback, boolean success) {
        // Only the ENABLED and DISABLED callbacks change the switch; any other value leaves the
        // probe as it was, and the other parameters are not used.
        if (callback == ProbeCallback.ENABLED) {
            enabled = true;
        } else if (callback == ProbeCallback.DISABLED) {
            enabled = false;
        }
    }

    public void setContext(ProbeContext2 contextImpl) {
        this.contextImpl = contextImpl;
    }

    public void handleThrowable(Throwable t) throws Throwable {
        InterceptorRecorder recorder = getInterceptorRecorder();
        // With no context set, the Throwable is dropped instead of rethrown.
        if (recorder != null) {
            recorder.handleThrowable(t);
        }
    }

    protected InterceptorRecorder getInterceptorRecorder() {
        return contextImpl == null ? null : contextImpl.getRecorder();
    }

    public void setRecording(boolean recording, boolean eventRecording) {
        this.recording = recording;
        this.eventRecording = eventRecording;
    }

    public void expungeStaleEntries() {
    }

    public void setRecorder(AbstractRecorder recorder) {
    }
}
