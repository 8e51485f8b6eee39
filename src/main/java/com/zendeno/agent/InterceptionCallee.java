/*
 * Keeps a registry of interception definitions keyed by interceptor id, and provides the static
 * callbacks that intercepted methods call on enter, on exit and on exception exit.
 * registerInterceptions assigns ids and hands the definitions to native code. It passes reflective
 * Field and Method handles, so native code can read definition fields and call back into
 * getDefinedMethods and isInterceptedClass. Each callback acts only while interceptionRecording is
 * true. It looks up the definition by id, forwards the call to that definition's
 * InstrumentationTarget, and sends any Throwable from the target to ProbeHandler.handleThrowable.
 * getSubclassNames asks native code to fill a caller-supplied map from base class names to
 * subclass names.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.InstrumentationTarget;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Utf8StringMap;
import com.zendeno.agent.util.collections.stats.IdKeyedHashMap;
import com.zendeno.agent.util.collections.stats.IdKeyedMap;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state; there are no instance fields.
 */
public class InterceptionCallee {

    private static boolean interceptionRecording = false;
    /**
     * The current registry. registerInterceptions builds a new map and swaps it in with one
     * assignment rather than changing this one in place.
     */
    private static IdKeyedMap<InterceptionDefinition> idToInterceptionDefinition = new IdKeyedHashMap<InterceptionDefinition>();
    /**
     * Ids come only from this counter, which only goes up, so no new id repeats an earlier one.
     */
    private static int nextInterceptorId = 1;

    private static native void registerInterceptions0(boolean isEarly,
                                                      InterceptionDefinition[] definitions,
                                                      Field classNameField,
                                                      Field methodNameField,
                                                      Field methodSignatureField,
                                                      Field enterParameterIndicesField,
                                                      Field exitParameterIndicesField,
                                                      Field sourceNameField, Field ownerField, Field flagsField, Field interceptorIdField,
                                                      Class<InterceptionCallee> clazz, Method method0, Method method1);

    private static native void addSubclassNames0(Method addMethod, Utf8StringMap<Set<String>> baseClassNameMap, ByteBuffer buffer, int bufferCapacity, Method getMethod);

    /**
     * Wraps the caller's map in a Utf8StringMap and allocates a direct buffer sized to the map's
     * longest key length. Native code is given Set.add and the map's reflective get method, and
     * uses them to add subclass names into the caller's sets. A missing method is printed, not
     * thrown.
     */
    public static void getSubclassNames(Map<String, Set<String>> baseClassNameToSubclassNames) {
        try {
            Utf8StringMap<Set<String>> baseClassNameMap = new Utf8StringMap<Set<String>>(baseClassNameToSubclassNames);
            ByteBuffer buffer = ByteBuffer.allocateDirect(baseClassNameMap.getMaxKeyLength());
            addSubclassNames0(java.util.Set.class.getMethod("add", Object.class), baseClassNameMap, buffer, buffer.capacity(), Utf8StringMap.reflectGetMethod());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static void setInterceptionRecording(boolean interceptionRecording) {
        InterceptionCallee.interceptionRecording = interceptionRecording;
    }

    public static void __ejt_i_enter(int interceptorId, Class clazz, String className, String methodName, String methodSignature, Object invocationContext, Object[] parameters) {
        if (interceptionRecording) {
            // An unknown id, or a definition with no target, is skipped without any report. The
            // same lookup is used in all three callbacks.
            InterceptionDefinition interceptionDefinition = idToInterceptionDefinition.get(interceptorId);
            if (interceptionDefinition != null) {
                InstrumentationTarget instrumentationTarget = interceptionDefinition.getInstrumentationTarget();
                if (instrumentationTarget != null) {
                    try {
                        instrumentationTarget.onEnter(invocationContext, clazz, className, methodName, methodSignature, parameters);
                    } catch (Throwable t) {
                        ProbeHandler.handleThrowable(t);
                    }
                }
            }

        }
    }

    /**
     * Unlike __ejt_i_enter, the invocation context comes first in the parameter list here.
     */
    public static void __ejt_i_exit(Object invocationContext, int interceptorId, Class clazz, String className, String methodName, String methodSignature) {
        if (interceptionRecording) {
            InterceptionDefinition interceptionDefinition = idToInterceptionDefinition.get(interceptorId);
            if (interceptionDefinition != null) {
                InstrumentationTarget instrumentationTarget = interceptionDefinition.getInstrumentationTarget();
                if (instrumentationTarget != null) {
                    try {
                        instrumentationTarget.onExit(clazz, className, methodName, methodSignature, invocationContext);
                    } catch (Throwable t) {
                        ProbeHandler.handleThrowable(t);
                    }
                }
            }
        }
    }

    /**
     * The throwable raised by the intercepted method goes to onExceptionExit. A Throwable thrown
     * by the target itself goes to ProbeHandler instead.
     */
    public static void __ejt_i_exception(Throwable throwable, int interceptorId, Class clazz, String className, String methodName, String methodSignature) {
        if (interceptionRecording) {
            InterceptionDefinition interceptionDefinition = idToInterceptionDefinition.get(interceptorId);
            if (interceptionDefinition != null) {
                InstrumentationTarget instrumentationTarget = interceptionDefinition.getInstrumentationTarget();
                if (instrumentationTarget != null) {
                    try {
                        instrumentationTarget.onExceptionExit(clazz, className, methodName, methodSignature, throwable);
                    } catch (Throwable t) {
                        ProbeHandler.handleThrowable(t);
                    }
                }
            }
        }
    }

    /**
     * Includes definitions kept from earlier registrations that were missing from the most recent
     * set.
     */
    public static Collection<InterceptionDefinition> getNoProbeMethods() {
        return idToInterceptionDefinition.values();
    }

    /**
     * Each definition maps to itself. A newly supplied definition that equals a registered one can
     * then find the stored instance, and with it the stored id.
     */
    private static Map<InterceptionDefinition, InterceptionDefinition> getInterceptionMethodMap() {
        Map<InterceptionDefinition, InterceptionDefinition> interceptionMethodMap = new HashMap<InterceptionDefinition, InterceptionDefinition>();
        for (InterceptionDefinition interceptionDefinition : idToInterceptionDefinition.values()) {
            interceptionMethodMap.put(interceptionDefinition, interceptionDefinition);
        }
        return interceptionMethodMap;
    }

    /**
     * A definition equal, by equals, to one already registered reuses that id; any other
     * definition gets the next counter value. For example, with A registered as id 1 and the
     * counter at 2, passing A2 equal to A plus a new B gives A2 id 1 and B id 2. Linked methods
     * are cleared on every definition after the native call.
     */
    public static void registerInterceptions(Set<InterceptionDefinition> interceptionDefinitions) {
        IdKeyedHashMap<InterceptionDefinition> newIdToInterceptionDefinition = new IdKeyedHashMap<InterceptionDefinition>();
        Map<InterceptionDefinition, InterceptionDefinition> interceptionMethodMap = getInterceptionMethodMap();
        for (InterceptionDefinition interceptionDefinition : interceptionDefinitions) {
            InterceptionDefinition existingDef = interceptionMethodMap.get(interceptionDefinition);
            if (existingDef == null) {
                interceptionDefinition.setInterceptorId(nextInterceptorId++);
            } else {
                interceptionDefinition.setInterceptorId(existingDef.getInterceptorId());
            }
            newIdToInterceptionDefinition.put(interceptionDefinition.getInterceptorId(), interceptionDefinition);
        }

        // Built at this point, before earlier definitions are merged back in, so the array holds
        // exactly the supplied set.
        InterceptionDefinition[] definitionArray = convertToArray(newIdToInterceptionDefinition);

        // previously registered definitions keep their ids but are not passed to the native side again
        for (InterceptionDefinition interceptionDefinition : interceptionMethodMap.keySet()) {
            if (!interceptionDefinitions.contains(interceptionDefinition)) {
                newIdToInterceptionDefinition.put(interceptionDefinition.getInterceptorId(), interceptionDefinition);
            }
        }

        // The new map is in place before the native call, so native callbacks made during
        // registration already see the new ids.
        idToInterceptionDefinition = newIdToInterceptionDefinition;

        registerInterceptions(definitionArray, false);

        for (InterceptionDefinition interceptionDefinition : idToInterceptionDefinition.values()) {
            // Linked methods are cleared only after native registration has had its chance to read
            // them through getDefinedMethods.
            interceptionDefinition.setLinkedMethods(null);
        }
    }

    /**
     * Called back from native code. Returns false for an unknown id or a definition with no
     * target; otherwise the target decides whether the class is enabled.
     */
    public static boolean isInterceptedClass(int interceptorId, String className) {
        InterceptionDefinition interceptionDefinition = idToInterceptionDefinition.get(interceptorId);
        if (interceptionDefinition != null && interceptionDefinition.getInstrumentationTarget() != null) {
            InstrumentationTarget instrumentationTarget = interceptionDefinition.getInstrumentationTarget();
            return instrumentationTarget.isEnabledFor(className);
        }
        return false;
    }

    /**
     * Also a native callback. Returns null, not an empty array, when no linked methods are set,
     * which is the case after registerInterceptions has finished.
     */
    public static InterceptionMethod[] getDefinedMethods(InterceptionDefinition interceptionDefinition) {
        Set<InterceptionMethod> linkedMethods = interceptionDefinition.getLinkedMethods();
        if (linkedMethods != null) {
            return linkedMethods.toArray(new InterceptionMethod[linkedMethods.size()]);
        }
        return null;
    }

    /**
     * The early flag goes unchanged to native code; registerInterceptions(Set) always passes
     * false.
     */
    public static void registerInterceptions(InterceptionDefinition[] interceptionDefinitions, boolean early) {
        try {
            // the definition's fields are looked up by their declared names
            registerInterceptions0(early, interceptionDefinitions,
                InterceptionMethod.class.getDeclaredField("className"),
                InterceptionMethod.class.getDeclaredField("methodName"),
                InterceptionMethod.class.getDeclaredField("methodSignature"),
                InterceptionDefinition.class.getDeclaredField("enterParameterIndices"),
                InterceptionDefinition.class.getDeclaredField("exitParameterIndices"),
                InterceptionDefinition.class.getDeclaredField("sourceName"),
                InterceptionDefinition.class.getDeclaredField("owner"),
                InterceptionDefinition.class.getDeclaredField("flags"),
                InterceptionDefinition.class.getDeclaredField("interceptorId"),
                InterceptionCallee.class,
                InterceptionCallee.class.getMethod("getDefinedMethods", new Class[] {InterceptionDefinition.class}),
                InterceptionCallee.class.getMethod("isInterceptedClass", new Class[] { int.class, String.class }));
        } catch (NoSuchFieldException e) {
            // Every lookup runs before the native call, so one missing field or method prints a
            // stack trace and skips native registration entirely.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * The array length is the map's size, and the values fill it in the map's iteration order.
     */
    private static InterceptionDefinition[] convertToArray(IdKeyedHashMap<InterceptionDefinition> intToDefMap) {
        InterceptionDefinition[] interceptionDefinitions = new InterceptionDefinition[intToDefMap.size()];
        int index = 0;
        for (InterceptionDefinition interceptionDefinition : intToDefMap.values()) {
            interceptionDefinitions[index++] = interceptionDefinition;
        }
        return interceptionDefinitions;
    }

}
