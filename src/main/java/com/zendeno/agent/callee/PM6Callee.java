/*
 * Hooks feed one SwtThreadProbe from two separate sets of methods. The swtSleep hooks call
 * beginSleep, endSleep and onSleepError, while the sleep hooks call beginOverride, endOverride and
 * onOverrideError. Thread naming and start are reported on entry only, with no exit or failure
 * hooks. No state is shared here; any pairing of entry with exit lives in the probe.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.intercept.SwtThreadProbe;

/**
 * Static entry points for the instrumented SWT Display.sleep.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM6Callee {

    public static SwtThreadProbe probe;

    public static void __ejt_i_enter_swtSleep(Class type, Object me) throws Throwable {
        SwtThreadProbe probe;
        // Reading the field once keeps the null check and the call on the same probe instance.
        if ((probe = PM6Callee.probe) == null) return;
        try {
            probe.beginSleep(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_swtSleep(Class type) throws Throwable {
        SwtThreadProbe probe;
        if ((probe = PM6Callee.probe) == null) return;
        try {
            probe.endSleep(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_swtSleep(Throwable error, Class type) throws Throwable {
        SwtThreadProbe probe;
        if ((probe = PM6Callee.probe) == null) return;
        try {
            // This is the failure counterpart of endSleep: the probe receives the thrown error
            // rather than a plain exit.
            probe.onSleepError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    // The hooks below are the ones the probe's annotation binds: setName, sleep and start.

    public static void __ejt_i_enter_setName(Class type, Object me, Object name) throws Throwable {
        // Both casts below run inside the try, so a receiver that is not a Thread or a name that
        // is not a String reaches handleThrowable. A null name casts without error and is passed
        // on as null.
        SwtThreadProbe probe;
        if ((probe = PM6Callee.probe) == null) return;
        try {
            probe.setThreadName(type, (Thread) me, (String) name);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_sleep(Class type, Object me) throws Throwable {
        SwtThreadProbe probe;
        if ((probe = PM6Callee.probe) == null) return;
        try {
            // This routes to the override methods, kept apart from the beginSleep path that the
            // swtSleep hooks use.
            probe.beginOverride(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_sleep(Class type) throws Throwable {
        SwtThreadProbe probe;
        if ((probe = PM6Callee.probe) == null) return;
        try {
            probe.endOverride(type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_sleep(Throwable error, Class type) throws Throwable {
        SwtThreadProbe probe;
        if ((probe = PM6Callee.probe) == null) return;
        try {
            probe.onOverrideError(error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_start(Class type, Object me) throws Throwable {
        SwtThreadProbe probe;
        if ((probe = PM6Callee.probe) == null) return;
        try {
            // Only an entry hook exists for start, so the probe learns nothing here about its
            // return or failure.
            probe.registerThreadStart(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
