/*
 * Static hooks around the instrumented process start: enter, normal exit and exceptional exit each
 * forward to the ProcessProbe in the shared probe field, return at once while it is null, and hand
 * anything the probe throws to its handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.ProcessProbe;

/**
 * Static entry points for the instrumented ProcessBuilder.start.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM12Callee {

    /**
     * Null by default, which leaves all three hooks inactive until a probe is assigned.
     */
    public static ProcessProbe probe;

    public static void __ejt_i_enter_start(Class type, Object me) throws Throwable {
        ProcessProbe probe;
        if ((probe = PM12Callee.probe) == null) return;
        try {
            probe.onStartEnter(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Only the enter hook gets the receiver; this exit hook gets the started process object and
     * the exception hook the error, each alongside just the type.
     */
    public static void __ejt_i_exit_start(Object process, Class type) throws Throwable {
        ProcessProbe probe;
        if ((probe = PM12Callee.probe) == null) return;
        try {
            probe.onStartExit(process, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_start(Throwable error, Class type) throws Throwable {
        ProcessProbe probe;
        if ((probe = PM12Callee.probe) == null) return;
        try {
            probe.onStartFailure(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
