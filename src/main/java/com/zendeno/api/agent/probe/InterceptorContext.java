package com.zendeno.api.agent.probe;

/**
 * The context passed to the callbacks of an interceptor probe.
 */
public interface InterceptorContext extends ProbeContext {
}
