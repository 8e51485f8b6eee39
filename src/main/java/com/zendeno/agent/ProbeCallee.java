/*
 * Static entry points that route enter, exit and exception events to the probe registered under
 * the given id. The recording flag starts off, so each event is dropped until
 * setProbeRecording(true) is called. An unknown id is ignored, and any Throwable from a probe goes
 * to ProbeHandler.handleThrowable instead of the caller.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.context.InstrumentationTarget;

public class ProbeCallee
{
    private static boolean probeRecording = false;

    public static void setProbeRecording(boolean b)
    {
        probeRecording = b;
    }

    public static void __ejt_i_enter(int probeId, Class clazz, String className, String methodName,
                                     String searchName, Object thisObject, Object[] parameters)
    {
        if (!probeRecording)
        {
            return;
        }

        InstrumentationTarget x = ProbeRegistry.getProbeById(probeId);
        if (x != null)
        {
            try
            {
                x.onEnter(thisObject, clazz, className, methodName, searchName, parameters);
            }
            catch (Throwable th)
            {
                ProbeHandler.handleThrowable(th);
            }
        }
    }

    /**
     * The result comes first in this hook and the Throwable first in __ejt_i_exception, while the
     * probe receives them last.
     */
    public static void __ejt_i_exit(Object result, int probeId, Class clazz, String className, String methodName,
                                    String searchName)
    {
        if (!probeRecording)
        {
            return;
        }

        InstrumentationTarget x = ProbeRegistry.getProbeById(probeId);
        if (x != null)
        {
            try
            {
                x.onExit(clazz, className, methodName, searchName, result);
            }
            catch (Throwable th)
            {
                ProbeHandler.handleThrowable(th);
            }
        }
    }

    public static void __ejt_i_exception(Throwable th, int probeId, Class clazz, String className,
                                         String methodName, String searchName)
    {
        if (!probeRecording)
        {
            return;
        }

        InstrumentationTarget x = ProbeRegistry.getProbeById(probeId);
        if (x != null)
        {
            try
            {
                // Exceptional exits go to onExceptionExit, not to onExit.
                x.onExceptionExit(clazz, className, methodName, searchName, th);
            }
            catch (Throwable th2)
            {
                ProbeHandler.handleThrowable(th2);
            }
        }
    }
}
