/*
 * Routes intercepted method calls to triggers. Both createTrigger overloads add a MethodTrigger to
 * pendingTriggers under the instance lock, once for each of its methods. finishTriggerCreation
 * publishes a copy of that map to the volatile methodTriggers, and the interception callbacks read
 * that map without locking. Triggers created after the last finishTriggerCreation have no effect
 * until it runs again. Each callback finds the triggers for the called method and passes the entry
 * or exit to each MethodTrigger, which tracks nesting depth per thread.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.context.ProbeBase;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.XmlUtils;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The interceptor behind method-invocation triggers and custom probes (probe id -7). Triggers are
 * collected by createTrigger and take effect with finishTriggerCreation; an intercepted call runs
 * the triggers registered for its method.
 */
public class TriggerInterceptor extends AbstractInterceptorProbe {

    /**
     * Key under which this interceptor's probe is looked up in ProbeRegistry.probeIndex when
     * triggers are put into effect.
     */
    private static final int PROBE_ID = -7;

    private static final TriggerInterceptor instance = new TriggerInterceptor();

    private final Map<MethodIdentifier, List<MethodTrigger>> pendingTriggers = new HashMap<MethodIdentifier, List<MethodTrigger>>();
    /**
     * The map in effect is replaced as a whole and never changed in place, so a reader sees either
     * the old set of triggers or the new one.
     */
    private volatile Map<MethodIdentifier, List<MethodTrigger>> methodTriggers = Collections.emptyMap();

    /**
     * Reusable lookup key for each thread, so a lookup creates no MethodIdentifier per call. It is
     * only reinitialised and never stored in a map.
     */
    private final ThreadLocal<MethodIdentifier> currentIdentifier = new ThreadLocal<MethodIdentifier>() {
        protected MethodIdentifier initialValue() {
            return new MethodIdentifier();
        }
    };

    public static TriggerInterceptor getInstance() {
        return instance;
    }

    /**
     * Forgets all triggers, the pending ones and those in effect.
     */
    public synchronized void reset() {
        pendingTriggers.clear();
        methodTriggers = Collections.emptyMap();
    }

    /**
     * A methodInvocation element: the methods in its "methods" child, the actions in its
     * "actions" child.
     */
    public synchronized RuntimeTrigger createTrigger(XMLElement triggerElement) throws IOException {
        // Each child of methods becomes one MethodIdentifier, and the same trigger is registered
        // under all of them.
        List<MethodIdentifier> methods = new ArrayList<MethodIdentifier>();
        for (XMLElement methodElement : XmlUtils.getChild(triggerElement, "methods").getChildren()) {
            methods.add(new MethodIdentifier(methodElement));
        }
        MethodTrigger trigger = new MethodTrigger(triggerElement);
        addTrigger(methods, trigger);
        return trigger;
    }

    /**
     * A custom probe: calls of the methods are passed on to the probe's context.
     */
    public synchronized RuntimeTrigger createTrigger(Collection<MethodIdentifier> methods, boolean ignoreRecursiveCalls, ProbeContext2 probeContext) {
        // A probe trigger has no group and no actions. Its calls reach probeContext whether or not
        // it is enabled, because enter and exit return before the isEnabled check.
        MethodTrigger trigger = new MethodTrigger(probeContext, ignoreRecursiveCalls);
        addTrigger(methods, trigger);
        return trigger;
    }

    private void addTrigger(Collection<MethodIdentifier> methods, MethodTrigger trigger) {
        for (MethodIdentifier method : methods) {
            // A new list is built instead of adding to the existing one. finishTriggerCreation
            // copies only the map, so the lists in effect are shared with pendingTriggers and must
            // not change while interception threads iterate them.
            List<MethodTrigger> triggers = pendingTriggers.get(method);
            if (triggers == null) {
                triggers = new ArrayList<MethodTrigger>();
            } else {
                triggers = new ArrayList<MethodTrigger>(triggers);
            }
            triggers.add(trigger);
            pendingTriggers.put(method, triggers);
        }
    }

    /**
     * Puts the created triggers into effect. If the probes are already registered, the trigger
     * methods are registered for interception again under this interceptor's id.
     */
    public synchronized void finishTriggerCreation() {
        // Shallow copy, so later addTrigger calls change pendingTriggers but not the map in
        // effect.
        methodTriggers = new HashMap<MethodIdentifier, List<MethodTrigger>>(pendingTriggers);
        ProbeBase target = ProbeRegistry.probeIndex.get(PROBE_ID);
        if (target != null) {
            ProbeRegistry.registerInterceptions(Collections.singletonList(target));
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // The volatile field is read once, so the array comes from one consistent map, in the
        // order of the HashMap's keys.
        Collection<MethodIdentifier> methods = methodTriggers.keySet();
        InterceptionMethod[] result = new InterceptionMethod[methods.size()];
        int i = 0;
        for (MethodIdentifier method : methods) {
            result[i++] = new InterceptionMethod(method.getClassName(), method.getMethodName(), method.getMethodSignature());
        }
        return result;
    }

    /**
     * Triggers for the exact signature come first, then those given without a signature.
     */
    private List<MethodTrigger> findTriggers(String className, String methodName, String methodSignature) {
        // Local copy of the volatile map, so both lookups use the same set of triggers even if
        // finishTriggerCreation runs in the meantime.
        Map<MethodIdentifier, List<MethodTrigger>> triggers = methodTriggers;
        if (triggers.isEmpty()) {
            return null;
        }
        MethodIdentifier methodId = currentIdentifier.get();
        methodId.init(className, methodName, methodSignature);
        List<MethodTrigger> exact = triggers.get(methodId);
        // The same key object is reused for the lookup without a signature. The first get has
        // already returned, so reinitialising the key cannot affect its result.
        methodId.init(className, methodName, null);
        // When the call has no signature, the first lookup already used the key without a
        // signature, so it is not done twice. Example: there are triggers for Foo.bar(I)V and for
        // Foo.bar without a signature, and a call comes with (I)V; the result is the exact list
        // followed by the general one.
        List<MethodTrigger> any = methodSignature == null ? null : triggers.get(methodId);
        if (any == null) {
            return exact;
        } else if (exact == null) {
            return any;
        }
        // When both lookups match, a new list is built so that neither list in effect is changed.
        List<MethodTrigger> result = new ArrayList<MethodTrigger>(exact);
        result.addAll(any);
        return result;
    }

    /**
     * Runs without the instance lock on each intercepted entry. If a trigger throws, the loop
     * stops and the remaining triggers for this call are skipped.
     */
    public void interceptionEnter(InterceptorContext context, Object object, Class caller, String className, String methodName, String methodSignature, Object[] args) throws Throwable {
        List<MethodTrigger> triggers = findTriggers(className, methodName, methodSignature);
        if (triggers != null) {
            for (MethodTrigger trigger : triggers) {
                trigger.enter(object, caller, className, methodName, methodSignature, args);
            }
        }
    }

    /**
     * A normal exit passes ret with a null exception, and an exception exit passes a null ret with
     * the throwable. MethodTrigger.exit tells the two apart by the exception alone.
     */
    public void interceptionExit(InterceptorContext context, Class caller, String className, String methodName, String methodSignature, Object ret) throws Throwable {
        List<MethodTrigger> triggers = findTriggers(className, methodName, methodSignature);
        if (triggers != null) {
            for (MethodTrigger trigger : triggers) {
                trigger.exit(caller, className, methodName, methodSignature, ret, null);
            }
        }
    }

    public void interceptionExceptionExit(InterceptorContext context, Class caller, String className, String methodName, String methodSignature, Throwable exception) throws Throwable {
        List<MethodTrigger> triggers = findTriggers(className, methodName, methodSignature);
        if (triggers != null) {
            for (MethodTrigger trigger : triggers) {
                trigger.exit(caller, className, methodName, methodSignature, null, exception);
            }
        }
    }

    /**
     * A method-invocation trigger runs its actions on every entry of a method (top-level-only
     * actions on the outermost entry of the thread only) and passes the calls on to the
     * interceptors of its invokeInterceptor actions. For a custom probe, the calls go to the
     * probe's context, nested calls only if recursive calls are not ignored.
     */
    static class MethodTrigger extends RuntimeTrigger {
        /**
         * Actions for nested entries: the non-interceptor actions that are not top-level-only.
         */
        private final List<TriggerAction> nestedActions = new ArrayList<TriggerAction>();
        private final List<TriggerAction> topLevelActions = new ArrayList<TriggerAction>();
        private final List<InvokeInterceptorAction> interceptorActions = new ArrayList<InvokeInterceptorAction>();
        private final ProbeContext2 probeContext;
        private final boolean ignoreRecursiveCalls;
        /**
         * Nesting depth for each thread, shared by all methods this trigger covers. The value is
         * an int array so it can be changed in place.
         */
        private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
            protected int[] initialValue() {
                return new int[1];
            }
        };

        MethodTrigger(XMLElement triggerElement) throws IOException {
            super(triggerElement);
            for (TriggerAction action : actions) {
                // invokeInterceptor actions without an instrumentation target are dropped. The
                // others are called from enter and exit rather than executed through
                // TriggerManager.
                if (action instanceof InvokeInterceptorAction) {
                    if (((InvokeInterceptorAction) action).getInstrumentationTarget() != null) {
                        interceptorActions.add((InvokeInterceptorAction) action);
                    }
                } else {
                    topLevelActions.add(action);
                    if (!action.isTopLevelOnly()) {
                        nestedActions.add(action);
                    }
                }
            }
            probeContext = null;
            ignoreRecursiveCalls = false;
        }

        MethodTrigger(ProbeContext2 probeContext, boolean ignoreRecursiveCalls) {
            this.probeContext = probeContext;
            this.ignoreRecursiveCalls = ignoreRecursiveCalls;
        }

        void enter(Object object, Class caller, String className, String methodName, String methodSignature, Object[] args) throws Throwable {
            // Depth 1 after the increment means the outermost call on this thread. The count rises
            // even while the trigger is disabled, so entries and exits stay paired. Example: if A
            // calls itself once, the depths are 1 and 2, and only the first entry runs
            // topLevelActions.
            boolean topLevel = ++depth.get()[0] == 1;
            if (probeContext != null) {
                if (topLevel || !ignoreRecursiveCalls) {
                    probeContext.onEnter(object, caller, className, methodName, methodSignature, args);
                }
                return;
            }
            if (!isEnabled()) {
                return;
            }
            // Example: with actions H, which is top-level-only, and S, the outermost entry runs H
            // and S and a nested entry runs only S.
            TriggerManager.executeActions(topLevel ? topLevelActions : nestedActions, true);
            for (InvokeInterceptorAction action : interceptorActions) {
                if (topLevel || !action.isTopLevelOnly()) {
                    action.getInstrumentationTarget().onEnter(object, caller, className, methodName, methodSignature, args);
                }
            }
        }

        void exit(Class caller, String className, String methodName, String methodSignature, Object ret, Throwable exception) throws Throwable {
            int[] counter = depth.get();
            // The depth is read before the decrement, so the outermost exit sees 1 and counts as
            // top level. A depth of 0 also counts, for an exit on this thread with no matching
            // entry.
            boolean topLevel = counter[0] <= 1;
            // Keeps the depth from going below zero in that case.
            if (counter[0] > 0) {
                counter[0]--;
            }
            if (probeContext != null) {
                if (topLevel || !ignoreRecursiveCalls) {
                    if (exception == null) {
                        probeContext.onExit(caller, className, methodName, methodSignature, ret);
                    } else {
                        probeContext.onExceptionExit(caller, className, methodName, methodSignature, exception);
                    }
                }
                return;
            }
            if (!isEnabled()) {
                return;
            }
            for (InvokeInterceptorAction action : interceptorActions) {
                if (topLevel || !action.isTopLevelOnly()) {
                    if (exception == null) {
                        action.getInstrumentationTarget().onExit(caller, className, methodName, methodSignature, ret);
                    } else {
                        action.getInstrumentationTarget().onExceptionExit(caller, className, methodName, methodSignature, exception);
                    }
                }
            }
        }
    }
}
