/*
 * Starts ProbeAgent and looks at each registered probe whose probe class carries
 * InterceptAnnotation. For each, it loads the callee class named under com.zendeno.agent.callee.
 * and requires a public enter, exit or exception hook for every interception method's owner. It
 * also checks that two known annotated hooks are among those found.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.config.InterceptAnnotation;
import com.zendeno.agent.probe.context.ProbeBase;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The interceptions registration reads from the registered probes include those their
 * {@link InterceptAnnotation} binds (the exceptional method hook among them), each with a hook in
 * the probe's callee class.
 */
public class InterceptionHooksTest {

    @Test
    public void annotatedInterceptionsRegisteredWithHooks() throws Exception {
        ProbeAgent.start();
        List<String> hooks = new ArrayList<String>();
        List<String> missing = new ArrayList<String>();
        for (ProbeBase probe : ProbeRegistry.probeIndex.values()) {
            if (!probe.getProbe().getClass().isAnnotationPresent(InterceptAnnotation.class)) {
                continue;
            }
            Class<?> callee = Class.forName(probe.buildCalleeName("com.zendeno.agent.callee."));
            for (InterceptionMethod m : probe.getInterceptionMethods2()) {
                // Each hook is labelled by the callee's simple name and the owner; the label
                // serves both the contains checks and the missing list.
                String hook = callee.getSimpleName() + " " + ((InterceptionDefinition) m).getOwner();
                hooks.add(hook);
                boolean found = false;
                // getMethods sees only public methods, inherited ones included, so a hook must be
                // public to count.
                for (Method method : callee.getMethods()) {
                    found |= method.getName().matches("__ejt_i_(enter|exit|exception)_" + ((InterceptionDefinition) m).getOwner());
                }
                if (!found) {
                    missing.add(hook);
                }
            }
        }
        assertTrue(hooks.toString(), hooks.contains("PM8Callee exceptional"));
        assertTrue(hooks.toString(), hooks.contains("PM9Callee start"));
        // Comparing with an empty list shows the missing hooks in the failure message.
        assertEquals(new ArrayList<String>(), missing);
    }
}
