/*
 * Intercepts configured methods and runs the scripts of each method group on enter, normal exit
 * and exceptional exit. The constructor reads from XML the probe's name, description, metadata and
 * telemetry script names, and a map from method identifier to group. Each interception first
 * checks that the context is recording. getBindings then resolves the scripts for the called
 * method, caching them per class loader of the intercepted class and per identifier. getMetaData
 * and fillTelemetryData load their scripts through the system class loader. Every entry point
 * catches any Throwable and prints it to the trigger log, so a script failure does not reach the
 * intercepted code.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.MethodIdentifier;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.XmlUtils;
import com.zendeno.agent.util.collections.ReferenceKeyMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MethodGroupProbe extends AbstractInterceptorProbe implements TelemetryProbe {
    private String metaDataScriptName;
    private String telemetryDataScriptName;

    /**
     * The outer key is the class loader of the intercepted class, or the system loader when there
     * is none. The inner map is reachable only through the weak reference, so once it is collected
     * it is rebuilt and its scripts are reloaded on next use.
     */
    private Map<ClassLoader, Reference<Map<MethodIdentifier, ScriptBindings>>> classLoaderBindings =
            Collections.synchronizedMap(new ReferenceKeyMap<>());
    /**
     * Loaded on the first fillTelemetryData call. If loading fails it stays null, and because
     * telemetryScriptLoaded is already true it is not tried again.
     */
    Script telemetryScript;
    private boolean telemetryScriptLoaded = false;

    /**
     * Filled only in the constructor. Every method listed under one methodGroup element maps to
     * the same MethodGroup instance.
     */
    private Map<MethodIdentifier, MethodGroup> methodGroups = new HashMap<MethodIdentifier, MethodGroup>();

    /**
     * Read from the ignoreRecursiveCalls attribute with default false, and only exposed through
     * isIgnoreRecursiveCalls.
     */
    private boolean ignoreRecursiveCalls;

    private String probeName;
    private String probeDescription;

    /**
     * One reusable identifier per thread avoids an allocation on every intercepted call; it is
     * reinitialised before each lookup and replaced by a fresh one once it is stored as a cache key.
     */
    private ThreadLocal<MethodIdentifier> currentIdentifier = new ThreadLocal<MethodIdentifier>() {
        // initialValue delegates here, so each thread's first get returns a new empty identifier.
        protected MethodIdentifier createIdentifier() {
            return new MethodIdentifier();
        }

        protected MethodIdentifier initialValue() {
            return createIdentifier();
        }

    };

    /**
     * Only children named methodGroup, in any case, are read, and each needs a methods child whose
     * children each become one MethodIdentifier key. A method listed in two groups keeps the later
     * group, because put replaces the earlier mapping. Missing attributes default to false,
     * "Unknown" and "[No description set]".
     */
    public MethodGroupProbe(XMLElement xmlElement) throws IOException {
        ignoreRecursiveCalls = xmlElement.getBooleanAttribute("ignoreRecursiveCalls", false);

        metaDataScriptName = XmlUtils.getChildText(xmlElement, "metaDataScript");
        telemetryDataScriptName = XmlUtils.getChildText(xmlElement, "telemetryDataScript");

        probeName = xmlElement.getStringAttribute("name", "Unknown");
        probeDescription = xmlElement.getStringAttribute("description", "[No description set]");

        Vector groupsVector = xmlElement.getChildren();
        for (int i = 0; i < groupsVector.size(); i++) {
            XMLElement groupsElement = (XMLElement) groupsVector.get(i);
            if (!groupsElement.getName().equalsIgnoreCase("methodGroup")) {
                continue;
            }
            // A script name is null when its child element is absent. loadScript then returns
            // null, and that phase is skipped for the group.
            MethodGroup methodGroup = new MethodGroup(
                    XmlUtils.getChildText(groupsElement, "enterScript"),
                    XmlUtils.getChildText(groupsElement, "exitScript"),
                    XmlUtils.getChildText(groupsElement, "exceptionScript"));
            XMLElement methodsElement = XmlUtils.getChild(groupsElement, "methods");
            Vector classesVector = methodsElement.getChildren();
            for (int j = 0; j < classesVector.size(); j++) {
                XMLElement methodElement = (XMLElement) classesVector.get(j);
                MethodIdentifier methodId = new MethodIdentifier(methodElement);
                methodGroups.put(methodId, methodGroup);
            }
        }
    }

    /**
     * Script arguments are the context, the receiver and then every method parameter. Parameters
     * (a, b) give {context, this, a, b}, and a null parameters array gives just the first two.
     */
    public void interceptionEnter(InterceptorContext interceptorContext, Object thisObject, Class clazz,
                                  String methodName, String methodDescriptor, String methodSignature, Object[] parameters) {
        try {
            if (!interceptorContext.isRecording()) {
                return;
            }

            // The identifier is reused as a lookup key; once the cached map stores it, the thread
            // gets a fresh one so a stored key is never reinitialised.
            MethodIdentifier methodId = currentIdentifier.get();
            methodId.init(methodName, methodDescriptor, methodSignature);
            ScriptBindings bindings = getBindings(clazz, methodId);

            // No bindings means the method belongs to no group. The phase is also skipped when the
            // group names no enter script.
            if (bindings == null || bindings.enterScript == null) return;

            Object[] scriptArguments = new Object[2 + (parameters != null ? parameters.length : 0)];
            scriptArguments[0] = interceptorContext;
            scriptArguments[1] = thisObject;

            if (parameters != null) {
                System.arraycopy(parameters, 0, scriptArguments, 2, parameters.length);
            }

            bindings.enterScript.evaluate(scriptArguments);
        } catch (Throwable e) {
            e.printStackTrace(TriggerLog.out);
        }
    }

    /**
     * The exit script receives the context and the return value.
     */
    public void interceptionExit(InterceptorContext interceptorContext, Class clazz, String methodName,
                                 String methodDescriptor, String methodSignature, Object returnValue) {
        try {
            if (!interceptorContext.isRecording()) {
                return;
            }

            MethodIdentifier methodId = currentIdentifier.get();
            methodId.init(methodName, methodDescriptor, methodSignature);
            ScriptBindings bindings = getBindings(clazz, methodId);
            if (bindings == null || bindings.exitScript == null) return;
            bindings.exitScript.evaluate(new Object[]{interceptorContext, returnValue});
        } catch (Throwable e) {
            e.printStackTrace(TriggerLog.out);
        }
    }

    /**
     * The exception script receives the context and the thrown Throwable.
     */
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Class clazz, String methodName,
                                          String methodDescriptor, String methodSignature, Throwable exception) {
        try {
            if (!interceptorContext.isRecording()) {
                return;
            }

            MethodIdentifier methodId = currentIdentifier.get();
            methodId.init(methodName, methodDescriptor, methodSignature);
            ScriptBindings bindings = getBindings(clazz, methodId);
            if (bindings == null || bindings.exceptionScript == null) return;
            bindings.exceptionScript.evaluate(new Object[]{interceptorContext, exception});
        } catch (Throwable e) {
            e.printStackTrace(TriggerLog.out);
        }
    }

    /**
     * Loads the metadata script anew on each call through the system class loader and lets it fill
     * a fresh ProbeMetaData. A blank description is not set. Returns null when no script is
     * configured, when it cannot be loaded or when it throws.
     */
    public ProbeMetaData getMetaData() {
        try {
            if (metaDataScriptName == null) return null;
            Script metaDataScript = loadScript(metaDataScriptName, ClassLoader.getSystemClassLoader());
            if (metaDataScript == null) return null;
            ProbeMetaData metaData = ProbeMetaData.create(probeName);
            if (probeDescription.trim().length() > 0) {
                metaData.description(probeDescription);
            }
            metaDataScript.evaluate(new Object[]{metaData});
            return metaData;
        } catch (Throwable e) {
            e.printStackTrace(TriggerLog.out);
            return null;
        }
    }

    /**
     * The script receives the probe context and the caller's entryValues array.
     */
    public void fillTelemetryData(ProbeContext probeContext, int[] entryValues) {
        try {
            if (telemetryDataScriptName == null) return;
            if (!telemetryScriptLoaded) {
                telemetryScript = loadScript(telemetryDataScriptName, ClassLoader.getSystemClassLoader());
                telemetryScriptLoaded = true;
            }
            if (telemetryScript == null) return;
            telemetryScript.evaluate(new Object[]{probeContext, entryValues});
        } catch (Throwable e) {
            e.printStackTrace(TriggerLog.out);
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    /**
     * Looks up cached bindings for the identifier in the map of the class's loader, creating that
     * map when it is absent or collected. On a miss the group is found by exact identifier, or
     * else by an identifier initialised with a null third argument. The three scripts are then
     * loaded through the same class loader and cached. Methods in no group return null and are not
     * cached, so they repeat the group lookup on every call.
     */
    private ScriptBindings getBindings(Class clazz, MethodIdentifier methodId) {
        ClassLoader classLoader = null;
        if (clazz != null) {
            classLoader = clazz.getClassLoader();
        }
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        Map<MethodIdentifier, ScriptBindings> entry = null;
        Reference<Map<MethodIdentifier, ScriptBindings>> ref = classLoaderBindings.get(classLoader);
        if (ref != null) {
            entry = ref.get();
        }
        if (entry == null) {
            // one map of bindings per class loader, held only weakly
            entry = Collections.synchronizedMap(new HashMap<MethodIdentifier, ScriptBindings>());
            classLoaderBindings.put(classLoader, new WeakReference<Map<MethodIdentifier, ScriptBindings>>(entry));
        }
        ScriptBindings scriptBindinds = entry.get(methodId);
        if (scriptBindinds == null) {
            MethodGroup methodGroup = methodGroups.get(methodId);
            if (methodGroup == null) {
                // a method configured without a signature stands for all its signatures, as in TriggerInterceptor
                MethodIdentifier anySignature = new MethodIdentifier();
                anySignature.init(methodId.getClassName(), methodId.getMethodName(), null);
                methodGroup = methodGroups.get(anySignature);
            }
            if (methodGroup != null) {
                scriptBindinds = new ScriptBindings(loadScript(methodGroup.enterScriptName, classLoader),
                        loadScript(methodGroup.exitScriptName, classLoader),
                        loadScript(methodGroup.exceptionScriptName, classLoader));
                entry.put(methodId, scriptBindinds);
                currentIdentifier.set(new MethodIdentifier());
            }
        }
        return scriptBindinds;
    }

    /**
     * Null or empty names return null without a lookup. Load failures are logged and also return
     * null, so a broken script disables only its own phase.
     */
    private Script loadScript(String scriptName, ClassLoader classLoader) {
        if (scriptName == null || scriptName.length() == 0) {
            return null;
        }
        try {
            return TriggerManager.getAgentScript(scriptName, classLoader);
        } catch (Throwable e) {
            TriggerLog.out.println("Could not load script " + scriptName);
            e.printStackTrace(TriggerLog.out);
            return null;
        }
    }


    /**
     * Returns the key set of the group map itself, not a copy.
     */
    public Collection<MethodIdentifier> getMonitoredMethods() {
        return methodGroups.keySet();
    }

    public boolean isIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }

    /**
     * Loaded scripts for one method under one class loader. Any field may be null when its script
     * name is blank or its script failed to load.
     */
    static class ScriptBindings {
        Script enterScript;
        Script exitScript;
        Script exceptionScript;

        private ScriptBindings(Script enterScript, Script exitScript, Script exceptionScript) {
            this.enterScript = enterScript;
            this.exitScript = exitScript;
            this.exceptionScript = exceptionScript;
        }
    }

    /**
     * Script names as read from one methodGroup element; each is null when the element lacks that
     * child.
     */
    static class MethodGroup {
        String enterScriptName;
        String exitScriptName;
        String exceptionScriptName;

        private MethodGroup(String enterScriptName, String exitScriptName, String exceptionScriptName) {
            this.enterScriptName = enterScriptName;
            this.exitScriptName = exitScriptName;
            this.exceptionScriptName = exceptionScriptName;
        }
    }
}
