/*
 * Shows that a trigger created while an intercepted call runs takes effect only after the next
 * finishTriggerCreation. The probe counts its enters, and on its first enter it creates a second
 * trigger for the same method with the same context. The interceptor is a shared singleton, so it
 * is reset before and after.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.ProbeMetaData;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class TriggerInterceptorTest {

    @Test
    public void triggerCreatedDuringCallTakesEffectOnFinish() throws Throwable {
        final TriggerInterceptor interceptor = TriggerInterceptor.getInstance();
        // Clears triggers left by other tests in the singleton.
        interceptor.reset();
        MethodIdentifier method = new MethodIdentifier();
        method.init("shop.Orders", "count", null);
        final List<MethodIdentifier> methods = Collections.singletonList(method);
        final ProbeContext2[] context = new ProbeContext2[1];
        final int[] entries = new int[1];
        // The probe intercepts no methods of its own; it is reached only through the triggers
        // created below.
        context[0] = new ProbeContext2("test.CountingProbe", ProbeRecorder.class, new InterceptorProbe() {
            public ProbeMetaData getMetaData() {
                return ProbeMetaData.create("Counting");
            }

            public InterceptionMethod[] getInterceptionMethods() {
                return new InterceptionMethod[0];
            }

            public void interceptionEnter(InterceptorContext c, Object object, Class caller, String className, String methodName, String methodSignature, Object[] args) {
                // a second custom probe for the same method is created while the first call runs
                if (entries[0]++ == 0) {
                    interceptor.createTrigger(methods, false, context[0]);
                }
            }

            public void interceptionExit(InterceptorContext c, Class caller, String className, String methodName, String methodSignature, Object ret) {
            }

            public void interceptionExceptionExit(InterceptorContext c, Class caller, String className, String methodName, String methodSignature, Throwable exception) {
            }
        });
        // The first trigger becomes active only after finishTriggerCreation.
        interceptor.createTrigger(methods, false, context[0]);
        interceptor.finishTriggerCreation();

        // One enter: the trigger created during this call is still pending.
        interceptor.interceptionEnter(null, null, getClass(), "shop.Orders", "count", "()I", null);
        assertEquals(1, entries[0]);

        interceptor.finishTriggerCreation();
        interceptor.interceptionEnter(null, null, getClass(), "shop.Orders", "count", "()I", null);
        // After the second finish, two triggers match, so this call adds 2 to the earlier 1.
        assertEquals(3, entries[0]);
        interceptor.reset();
    }
}
