/*
 * Static entry and exit hooks that forward executor-related calls to one shared ExecutorProbe held
 * in a static field. Each hook reads the field once into a local and returns at once while it is
 * null. Otherwise it passes its arguments to one matching probe method: enter hooks pass the class
 * and the instance plus at most one extra argument, and exit hooks pass only the class. Any
 * Throwable raised by the probe goes to handleThrowable, and whatever that rethrows leaves the
 * hook, since every hook declares throws Throwable. Setting the field to null turns every hook
 * into a no-op.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.intercept.ExecutorProbe;

import java.util.Collection;

public class PM9Callee {

    /**
     * Shared by every hook, and while it is null every hook returns without doing anything. Hooks
     * read it once per call, so a new assignment takes effect from the next call on.
     */
    public static ExecutorProbe probe;

    public static void __ejt_i_enter_call(Class type, Object me) throws Throwable {
        // Local copy, so the null check and the probe call use the same probe even if the static
        // field changes between them.
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterMultiple(type, me);
        } catch (Throwable t) {
            // Reports the failure through the static field, not the local copy; anything
            // handleThrowable throws propagates out of the hook.
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_call(Class type) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.exitTyped(type);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_schedule(Class type, Object me, Object delay) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterSchedule(type, me, delay);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_schedule(Class type) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.exitSchedule(type);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The execute hooks map to enterInvokeAny and exitInvokeAny on the probe, with the runnable as
     * the extra argument on entry.
     */
    public static void __ejt_i_enter_execute(Class type, Object me, Object runnable) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterInvokeAny(type, me, runnable);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute(Class type) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.exitInvokeAny(type);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_submit(Class type, Object me, Object task) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterWithSite(type, me, task);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_submit(Class type) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.exitSubmit(type);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Start calls are reported only on entry, through enterTyped; this class has no exit hook for
     * start.
     */
    public static void __ejt_i_enter_start(Class type, Object me) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterTyped(type, me);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Forwards to the probe's enterRmi with the plugin name as the extra argument; the matching
     * exit hook calls exitRmi.
     */
    public static void __ejt_i_enter_displayExec(Class type, Object me, Object pluginName) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterRmi(type, me, pluginName);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_displayExec(Class type) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.exitRmi(type);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Maps to enterDispatchOnce, while the exit hook below maps to exitDispatch.
     */
    public static void __ejt_i_enter_dispatchInvocationEvent(Class type, Object me) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterDispatchOnce(type, me);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_dispatchInvocationEvent(Class type) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.exitDispatch(type);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_repeat(Class type, Object me, Object command) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterRepeat(type, me, command);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_repeat(Class type) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.exitRepeat(type);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Plain run hooks map to enterPlain and exitPlain; only the class is passed on exit.
     */
    public static void __ejt_i_enter_run(Class type, Object me) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterPlain(type, me);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_run(Class type) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.exitPlain(type);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invokeMany(Class type, Object me, Object tasks) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            // The cast happens inside the try, so an argument that is not a Collection raises
            // ClassCastException there and goes to handleThrowable like any probe failure; a null
            // argument passes through as null.
            probe.enterCollection(type, me, (Collection) tasks);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invokeMany(Class type) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.exitCollection(type);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Although it is named as an exit hook, it takes the instance and forwards it to the probe's
     * enterDispatch, not to an exit method.
     */
    public static void __ejt_i_exit_initInvocationEvent(Class type, Object me) throws Throwable {
        ExecutorProbe probe;
        if ((probe = PM9Callee.probe) == null) return;
        try {
            probe.enterDispatch(type, me);
        } catch (Throwable t) {
            PM9Callee.probe.handleThrowable(t);
        }
    }

}
