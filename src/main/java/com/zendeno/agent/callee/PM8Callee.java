package com.zendeno.agent.callee;

import com.zendeno.agent.probe.intercept.ExceptionalMethodInterceptor;

/**
 * Static entry point for methods instrumented under the exceptional method interceptor's
 * annotation registration "exceptional"; there is no exit hook. Forwards to the installed probe
 * and returns at once while none is installed.
 */
public class PM8Callee {

    public static ExceptionalMethodInterceptor probe;

    /**
     * Only the entry is reported. A return or throw of the intercepted method reaches no hook
     * here.
     */
    public static void __ejt_i_enter_exceptional(Class type, Object me) throws Throwable {
        ExceptionalMethodInterceptor probe;
        if ((probe = PM8Callee.probe) == null) return;
        try {
            probe.recordEnter(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
