package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.InterceptorContext;

/**
 * The agent's interceptor context; it is the probe context of its probe as well.
 */
public interface EnhancedInterceptorContext extends InterceptorContext {
}
