/*
 * Hooks called from instrumented EJB proxy creation and naming code pass classes, targets and
 * results to four different methods of one EjbProxyInterceptor. Proxy creation calls
 * setCurrentClass on entry and registerCurrentClass on exit. The JBoss and WebLogic naming hooks
 * have exit forms only.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.intercept.EjbProxyInterceptor;

/**
 * Static entry points for instrumented JBoss and WebLogic EJB proxy creation and lookups.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM38Callee {

    public static EjbProxyInterceptor probe;

    public static void __ejt_i_enter_jbEjbProxy(Class type, Object me, Object viewClass) throws Throwable {
        EjbProxyInterceptor probe;
        // Reading the field once into the local means the check and the call below use the same
        // probe, even if the field is reset meanwhile.
        if ((probe = PM38Callee.probe) == null) return;
        try {
            // The cast sits inside the try, so a view class that is not a Class goes to
            // handleThrowable like any probe failure.
            probe.setCurrentClass(type, me, (Class) viewClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbEjbProxy(Object proxy, Class type) throws Throwable {
        EjbProxyInterceptor probe;
        if ((probe = PM38Callee.probe) == null) return;
        try {
            probe.registerCurrentClass(proxy, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbNaming(Object proxy, Class type) throws Throwable {
        EjbProxyInterceptor probe;
        if ((probe = PM38Callee.probe) == null) return;
        try {
            probe.registerProxyClass(proxy, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wlNaming(Object proxy, Class type) throws Throwable {
        EjbProxyInterceptor probe;
        if ((probe = PM38Callee.probe) == null) return;
        try {
            probe.registerBusinessObjectProxy(proxy, type);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
