package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;

/**
 * Base class for interceptors whose
 * recorder can be replaced.
 */
public abstract class BaseInterceptor extends AbstractInterceptorProbe
{
    public BaseInterceptor interceptorRecorder(InterceptorRecorder interceptorRecorder)
    {

        this.interceptorRecorder = interceptorRecorder;
        return this;
    }

    /**
     * Default recorder backed by the global agent services; interceptorRecorder replaces it.
     */
    private InterceptorRecorder interceptorRecorder = new DefaultInterceptorRecorder();

    protected InterceptorRecorder getInterceptorRecorder()
    {
        return interceptorRecorder;
    }
    
    private class DefaultInterceptorRecorder implements InterceptorRecorder
    {
        /**
         * Gets the manager for thread-local values.
         */
        public ProbeThreadManager getThreadManager()
        {
            return ZendeNoThreadManager.getZendeNoThreadManager();
        }

        /**
         * Returns whether call tree recording is active.
         */
        public boolean isCallTreeRecording()
        {
            return InstrumentationCallee.isCallTreeRecording();
        }

        /**
         * Passes the given throwable to the probe handler.
         *
         * @param th the throwable to handle
         */
        public void handleThrowable(Throwable th) throws Throwable
        {
            // The flag true is passed through to ProbeHandler.handleThrowable.
            ProbeHandler.handleThrowable(th, true);
        }
    }
}
