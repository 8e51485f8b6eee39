package com.zendeno.api.agent.probe;

/**
 * The context in which a probe records its data.
 */
public interface ProbeContext {

    boolean isRecording();
}
