/*
 * Declares an interceptor base that holds a JpaProbe2, passes on that probe's per-thread state,
 * and builds the interception method list from the entry and exit methods that subclasses supply.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.api.agent.probe.InterceptionMethod;

public abstract class AbstractJpaInterceptor extends AbstractInterceptorProbe {
    protected final JpaProbe2 probe;
    protected final boolean includeSecondary;

    public abstract InterceptionMethod[] getEntryMethods();

    public abstract InterceptionMethod[] getExitMethods();

    public AbstractJpaInterceptor(JpaProbe2 probe, boolean includeSecondary) {
        this.probe = probe;
        this.includeSecondary = includeSecondary;
    }

    protected JpaProbe2.ThreadState getThreadState() {
        return this.probe.getThreadState();
    }

    /**
     * With includeSecondary set, only the entry methods are returned. Otherwise a new array holds
     * the entry methods followed by the exit methods, so 2 entry and 3 exit methods give 5, with
     * the exits at indices 2 to 4.
     */
    public final InterceptionMethod[] getInterceptionMethods() {
        InterceptionMethod[] entryMethods = getEntryMethods();
        if (this.includeSecondary) {
            return entryMethods;
        }
        InterceptionMethod[] exitMethods = getExitMethods();
        InterceptionMethod[] all = new InterceptionMethod[entryMethods.length + exitMethods.length];
        System.arraycopy(entryMethods, 0, all, 0, entryMethods.length);
        System.arraycopy(exitMethods, 0, all, entryMethods.length, exitMethods.length);
        return all;
    }
}
