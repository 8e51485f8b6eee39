/*
 * Turns an InterceptorProbe into the ProbeBase target of a trigger. The XML constructor
 * instantiates the class named by "className" through the system class loader inside doPrivileged.
 * Subclasses pass a ready probe through the protected constructor instead. Either way the probe is
 * first offered to ProbeRegistry and otherwise wrapped in an InterceptionWrapper. execute does
 * nothing; the probe takes effect through getInstrumentationTarget.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.context.InterceptionWrapper;
import com.zendeno.agent.probe.context.ProbeBase;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.probe.InterceptorProbe;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * An action that dynamically creates an interceptor instance from an XML
 * attribute and registers the interceptor in the probe registry.
 */
public class InvokeInterceptorAction extends TriggerAction {

    /**
     * Stays null when "className" is absent or the class cannot be instantiated.
     */
    private ProbeBase instrumentationTarget;

    public InvokeInterceptorAction(XMLElement action) {
        final String className = action.getStringAttribute("className");
        if (className != null) {
            try {
                final InterceptorProbe interceptor = AccessController.doPrivileged(new PrivilegedExceptionAction<InterceptorProbe>() {
                    public InterceptorProbe run() throws Exception {
                        return (InterceptorProbe) Class.forName(className, true, ClassLoader.getSystemClassLoader()).newInstance();
                    }
                });
                initInstrumentationTarget(interceptor);
            } catch (PrivilegedActionException e) {
                System.err.println("ZendeNo> Could not instantiate probe " + className);
                System.err.println("ZendeNo> " + e);
            }
        }
    }

    private void initInstrumentationTarget(InterceptorProbe interceptor) {
        // A null result from registration means the probe was not registered, so the wrapper below
        // is used instead.
        instrumentationTarget = ProbeRegistry.registerCustomProbe(interceptor);
        if (instrumentationTarget == null) {
            instrumentationTarget = new InterceptionWrapper(interceptor, 0);
        }
    }

    protected InvokeInterceptorAction(InterceptorProbe probe) {
        initInstrumentationTarget(probe);
    }

    @Override
    public void execute() {
    }

    public ProbeBase getInstrumentationTarget() {
        return instrumentationTarget;
    }

    @Override
    public boolean isTopLevelOnly() {
        return true;
    }
}
