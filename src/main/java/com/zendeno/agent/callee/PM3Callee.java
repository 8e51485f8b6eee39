/*
 * Hooks around JNDI lookups and searches feed one JndiProbe. Each passes an operation code as the
 * first argument, so a single onEnter, onExit and onFailure serve both: 0 for lookup, 1 for
 * search. A lookup therefore reaches onEnter(0, ...) and then onExit(0, ...) or onFailure(0, ...).
 * Exit hooks pass only the class, not the result.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.JndiProbe;

/**
 * Static entry points for instrumented JNDI lookups and searches; the owner suffix is the operation type.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM3Callee {

    public static JndiProbe probe;

    public static void __ejt_i_enter_lookup_0(Class type, Object me, Object name) throws Throwable {
        JndiProbe probe;
        // Reading the field once keeps the null check and the call on the same probe.
        if ((probe = PM3Callee.probe) == null) return;
        try {
            // The name goes to the probe untyped; the code 0 must match the one the lookup exit
            // and failure hooks pass.
            probe.onEnter(0, type, me, name);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_lookup_0(Class type) throws Throwable {
        JndiProbe probe;
        if ((probe = PM3Callee.probe) == null) return;
        try {
            probe.onExit(0, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_lookup_0(Throwable error, Class type) throws Throwable {
        JndiProbe probe;
        if ((probe = PM3Callee.probe) == null) return;
        try {
            probe.onFailure(0, error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_search_1(Class type, Object me, Object name) throws Throwable {
        JndiProbe probe;
        if ((probe = PM3Callee.probe) == null) return;
        try {
            // 1 marks a search and must match the search exit and failure hooks below.
            probe.onEnter(1, type, me, name);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_search_1(Class type) throws Throwable {
        JndiProbe probe;
        if ((probe = PM3Callee.probe) == null) return;
        try {
            probe.onExit(1, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_search_1(Throwable error, Class type) throws Throwable {
        JndiProbe probe;
        if ((probe = PM3Callee.probe) == null) return;
        try {
            probe.onFailure(1, error, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
