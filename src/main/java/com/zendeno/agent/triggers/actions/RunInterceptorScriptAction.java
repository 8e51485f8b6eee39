/*
 * Runs configurable script classes on method entry, normal exit and exceptional exit. The three
 * class names come from the enterScript, exitScript and exceptionScript attributes and go into an
 * Interceptor, which the parent constructor sets up as the instrumentation target. Each callback
 * finds the class loader of the supplied context class and loads or reuses a Scripts triple for
 * that loader via TriggerManager.getAgentScript. It then evaluates the matching script. Errors are
 * printed to TriggerLog.out and never reach the intercepted method.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.XmlUtils;
import com.zendeno.agent.util.collections.ReferenceKeyMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class RunInterceptorScriptAction extends InvokeInterceptorAction {

    public RunInterceptorScriptAction(XMLElement action) {
        super(new Interceptor(XmlUtils.getString(action, "enterScript"), XmlUtils.getString(action, "exitScript"), XmlUtils.getString(action, "exceptionScript")));
    }

    private static class Interceptor extends AbstractInterceptorProbe {
        private String classNameEnter;
        private String classNameExit;
        private String classNameException;

        /**
         * Cache of loaded scripts per class loader. Values are weak references, so a Scripts
         * triple can be collected and is then reloaded by the next getScripts. Two threads missing
         * at once may both load, and the later put wins.
         */
        private Map<ClassLoader, WeakReference<Scripts>> classLoaderToScripts = Collections.synchronizedMap(new ReferenceKeyMap<ClassLoader, WeakReference<Scripts>>());

        public Interceptor(String classNameEnter, String classNameExit, String classNameException) {
            this.classNameEnter = classNameEnter;
            this.classNameExit = classNameExit;
            this.classNameException = classNameException;
        }

        @Override
        public void interceptionEnter(InterceptorContext ic, Object thiz, Class scriptClassLoaderContext, String className, String methodName, String methodSignature, Object[] arguments) {
            try {
                Scripts scripts = getScripts(scriptClassLoaderContext);
                if (scripts.enterScript != null) {
                    // The enter script gets the receiver at index 0 followed by the method
                    // arguments. For example, two arguments give [thiz, a0, a1], and null
                    // arguments give just [thiz].
                    final Object[] args = new Object[1 + (arguments != null ? arguments.length : 0)];
                    args[0] = thiz;
                    if (arguments != null) {
                        System.arraycopy(arguments, 0, args, 1, arguments.length);
                    }
                    scripts.enterScript.evaluate(args);
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.out);
            }
        }

        @Override
        public void interceptionExit(InterceptorContext ic, Class scriptClassLoaderContext, String className, String methodName, String methodSignature, Object resultObject) {
            try {
                Scripts scripts = getScripts(scriptClassLoaderContext);
                if (scripts.exitScript != null) {
                    // The exit script receives only the return value, in a one-element array.
                    scripts.exitScript.evaluate(new Object[]{resultObject});
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.out);
            }
        }

        @Override
        public void interceptionExceptionExit(InterceptorContext ic, Class scriptClassLoaderContext, String className, String methodName, String methodSignature, Throwable exception) {
            try {
                Scripts scripts = getScripts(scriptClassLoaderContext);
                if (scripts.exceptionScript != null) {
                    // The exception script receives only the thrown exception, in a one-element
                    // array.
                    scripts.exceptionScript.evaluate(new Object[] {exception});
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.out);
            }
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }

        /**
         * A null class, or a class whose getClassLoader returns null, falls back to the system
         * class loader. All such calls share one cache entry.
         */
        private Scripts getScripts(Class cls) {
            ClassLoader loader = null;
            if (cls != null) {
                loader = cls.getClassLoader();
            }
            if(loader == null) {
            	loader = ClassLoader.getSystemClassLoader();
            }
            Scripts scripts = null;
            WeakReference<Scripts> scriptsReference = classLoaderToScripts.get(loader);
            if (scriptsReference != null) {
                scripts = scriptsReference.get();
            }
            // A missing or collected entry reloads all three scripts. A script that fails to load
            // stays null and its callback is skipped until the entry is rebuilt.
            if (scripts == null) {
                scripts = new Scripts(
                        loadScript(classNameEnter, loader),
                        loadScript(classNameExit, loader),
                        loadScript(classNameException, loader)
                );
                classLoaderToScripts.put(loader, new WeakReference<Scripts>(scripts));
            }
            return scripts;
        }

        private Script loadScript(final String fullClassName, final ClassLoader loader) {
            // A null or empty name yields no script and no log message.
            if (fullClassName != null && fullClassName.length() != 0) {
                try {
                    return TriggerManager.getAgentScript(fullClassName, loader);
                } catch (Throwable e) {
                    TriggerLog.out.println("Could not load script " + fullClassName);
                    e.printStackTrace(TriggerLog.out);
                }
            }
            return null;
        }

        /**
         * Holds the only strong references to the three scripts, since the cache map stores this
         * object weakly.
         */
        private static class Scripts {
            Script enterScript;
            Script exitScript;
            Script exceptionScript;

            private Scripts(Script enter, Script exit, Script exception) {
                enterScript = enter;
                exitScript = exit;
                exceptionScript = exception;
            }
        }

    }
}
