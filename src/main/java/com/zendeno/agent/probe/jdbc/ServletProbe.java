/*
 * Base for probes that time servlet, JSP and filter service calls and capture response status
 * codes. getInterceptionMethods hooks the status setters of HttpServletResponse and the service
 * entry points. onServiceEnter, onServiceExit and onServiceFailure forward to abstract handlers
 * that subclasses supply, and they stop any Throwable from escaping. A per-thread ServletCallState
 * carries the current payload, timing, nesting depth and status, and onSetStatus updates that
 * status.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Reflection.FieldAccess;
import com.zendeno.agent.util.collections.stats.IntList;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Method;
import java.util.HashSet;

public abstract class ServletProbe extends AbstractInterceptorProbe {
    public static final String FILTER_METHOD = "doFilter";
    public static final String FILTER_DESCRIPTOR = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
    public static final String SERVICE_METHOD = "service";
    public static final String SERVICE_DESCRIPTOR = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    public static final String JSP_SERVICE_METHOD = "_jspService";
    public static final String JSP_SERVICE_DESCRIPTOR = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    private static final String SEND_ERROR_METHOD = "sendError";
    private static final String SET_STATUS_METHOD = "setStatus";
    /**
     * Status assumed when nothing sets one; reset restores it.
     */
    private static final int HTTP_OK = 200;


    /**
     * Per-thread servlet call state. stats is a status stack that exists only if tracking was
     * enabled when the state was created, and is null otherwise. reset leaves depth, pendingCalls
     * and stats as they are.
     */
    public static class ServletCallState extends ManagedContext {
        ServletPayload servletPayload;
        public long startTime;
        public long endTime;
        String path;
        public int status = HTTP_OK;
        public int depth;
        int pendingCalls;
        public boolean committed;
        private IntList stats;
        public ServletReflection reflection;

        public ServletCallState(AbstractInterceptorProbe probe, IntList stats) {
            super(probe);

            this.stats = stats;
        }

        /**
         * Pushes onto the stats stack rather than setting the status field; getStatus pops values
         * back in reverse order.
         */
        public void setStatus(int status) {
            stats.push(status);
        }

        int getStatus() {
            return stats.pop();
        }

        public void reset() {
            servletPayload = null;
            startTime = 0;
            path = null;
            status = HTTP_OK;
            endTime = 0;
            committed = false;
        }
    }

    protected static class ServletPayload extends BasePayloadInfo {
        public ServletPayload(String pathString) {
            super(pathString);
        }

        @Override
        public int getType() {
            return -4;
        }
    }

    /**
     * Looks up HttpServletRequest through the given class and resolves four request getters by
     * reflection. A lookup that fails leaves its Method null, and if the class itself is not found
     * all four stay null.
     */
    protected static class ServletReflection {
        private Class servletRequestClass;
        protected Method getServletPathMethod;
        public Method getRequestUriMethod;
        public Method getQueryStringMethod;
        public Method getHeaderMethod;

        public ServletReflection(Class<?> servletRequestParent) {
            servletRequestClass = FieldAccess.findClass(servletRequestParent, "javax.servlet.http.HttpServletRequest");
            if (servletRequestClass != null) {
                getServletPathMethod = FieldAccess.findMethod(servletRequestClass, "getServletPath").method;
                getRequestUriMethod = FieldAccess.findMethod(servletRequestClass, "getRequestURI").method;
                getQueryStringMethod = FieldAccess.findMethod(servletRequestClass, "getQueryString").method;
                getHeaderMethod = FieldAccess.findMethod(servletRequestClass, "getHeader", String.class).method;
            }
        }

        /**
         * True only when all four getters were found.
         */
        public boolean isResolved() {
            return getServletPathMethod != null &&
                    getRequestUriMethod != null &&
                    getQueryStringMethod != null &&
                    getHeaderMethod != null;
        }
    }

    /**
     * Seeded in the constructor with the catalina DefaultServlet class name; because the set is
     * protected, subclasses can add more.
     */
    protected final HashSet<String> excludedServlets = new HashSet<String>();

    /**
     * Tracking is checked when each thread's state is first created, so a state already made keeps
     * its null or non-null stats stack.
     */
    private ThreadLocal<ServletCallState> callStates = new ThreadLocal<ServletCallState>() {
        protected ServletCallState create() {
            return new ServletCallState(ServletProbe.this, isTrackingEnabled() ? new IntList() : null);
        }

        @Override
        protected ServletCallState initialValue() {
            return create();
        }
    };

    /**
     * Single-element argument array holding the default servlet name given to the constructor.
     */
    protected final Object[] servletArgs;

    protected abstract void handleServiceCall(Object service, Object mapping);
    protected abstract void handleServiceError(Throwable throwable);
    protected abstract boolean isServletApiAvailable();
    protected abstract boolean isTrackingEnabled();

    protected ServletProbe(String defaultServletName) {
        servletArgs = new Object[] { defaultServletName };
        excludedServlets.add("org.apache.catalina.servlets.DefaultServlet");
    }

    public InterceptionMethod[] getInterceptionMethods() {
        boolean servletApi = isServletApiAvailable();
        // The status hooks use a fixed type. The service hooks OR 16 into their type and name
        // their interface only when the servlet API is available; otherwise the class name is
        // null.
        int interceptionType = 6160;
        int serviceType = 0x2002 | (servletApi ? 16 : 0);
        return new InterceptionMethod[] {
                new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(ILjava/lang/String;)V", interceptionType)
                        .setEnterParameterIndices(0)
                        .setOwner("status"),
                new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(I)V", interceptionType)
                        .setEnterParameterIndices(0)
                        .setOwner("status"),
                new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(I)V", interceptionType)
                        .setEnterParameterIndices(0)
                        .setOwner("status"),
                new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(ILjava/lang/String;)V", interceptionType)
                        .setEnterParameterIndices(0)
                        .setOwner("status"),
                new InterceptionDefinition(servletApi ? "javax.servlet.Servlet" : null, SERVICE_METHOD, SERVICE_DESCRIPTOR, serviceType)
                        .setOwner("service")
                        .setEnterParameterIndices(0),
                new InterceptionDefinition(servletApi ? "javax.servlet.jsp.HttpJspPage" : null, JSP_SERVICE_METHOD, JSP_SERVICE_DESCRIPTOR, serviceType)
                        .setOwner("service")
                        .setEnterParameterIndices(0),
                new InterceptionDefinition(servletApi ? "javax.servlet.Filter" : null, FILTER_METHOD, FILTER_DESCRIPTOR, serviceType)
                        .setOwner("service")
                        .setEnterParameterIndices(0),
        };
    }

    /**
     * Sets the status only while recording, inside a service call (depth above 0) that has a
     * payload. If the status is set more than once, the last value wins.
     */
    public void onSetStatus(Class completionStatus, Object cfBean, int status) {
        if (contextImpl.isRecording()) {
            ServletCallState servletCallState = getCallState();
            if (servletCallState.depth > 0 &&
                    servletCallState.servletPayload != null) {
                servletCallState.status = status;
            }
        }
    }

    protected ServletCallState getCallState() {
        return callStates.get();
    }

    /**
     * Any Throwable from the subclass handler goes to handleThrowable, and if that fails too the
     * stack trace is printed, so no failure from here reaches the servlet.
     */
    public void onServiceEnter(Class completionStatus, Object servletRequestObject, Object servletResponseObject) {
        try {
            handleServiceCall(servletRequestObject, servletResponseObject);
        } catch (Throwable e) {
            try {
                handleThrowable(e);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public void onServiceExit(Class completionStatus) {
        try {
            // Passes null where onServiceFailure passes the thrown error, so one handler covers
            // both normal and failed exits.
            handleServiceError(null);
        } catch (Throwable e) {
            try {
                handleThrowable(e);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public void onServiceFailure(Throwable throwable, Class e) {
        try {
            // Uses the same catch-and-print guard as onServiceEnter, so an error while handling
            // the failure does not replace the servlet's own exception.
            handleServiceError(throwable);
        } catch (Throwable e1) {
            try {
                handleThrowable(e1);
            } catch (Throwable throwable1) {
                throwable1.printStackTrace();
            }
        }
    }
}
