/*
 * Per-thread hooks used by probes: call-site entry and exit, and interception-method entry, which
 * returns an id that the matching exitInterceptionMethod call takes back.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.InterceptionMethodDescriptor;

/**
 * Thread manager implementation used by the probes.
 */
public interface ProbeThreadManager
{
    ProbeHandler.CallSite enterCallSite(String className, String methodName);

    void exitCallSite();

    long enterInterceptionMethod(String id);

    long enterInterceptionMethod(InterceptionMethodDescriptor methodDescriptor);

    boolean exitInterceptionMethod(long id, Object result);
}
