/*
 * Supplies interceptors with a thread manager, call-tree recording state and throwable handling.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.ProbeThreadManager;

public interface InterceptorRecorder
{
    ProbeThreadManager getThreadManager();
    boolean isCallTreeRecording();
    void handleThrowable(Throwable th) throws Throwable;

}
