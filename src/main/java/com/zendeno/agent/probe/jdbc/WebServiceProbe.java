/*
 * Traces JAX-WS client calls and carries a call-site header from client to server so the two sides
 * can be linked. After a Service creates a port or dispatch, recordServiceName stores the service
 * name under that object. Each client invocation then pushes a CallFrame onto a per-thread stack.
 * While that frame is on top, the HTTP hooks write the call-site header, and the matching exit
 * pops the frame, records its payload and leaves the call site. On the server side,
 * enterRequestHeaders reads the header and pushes an ExitToken that createContext pops. Enter and
 * exit must therefore pair up on the same thread, because every enter pushes one entry and every
 * exit pops one.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ClassModeCache;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.config.InterceptAnnotation;
import com.zendeno.agent.probe.config.InterceptSpec;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.InterceptionMethodDescriptor;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.CallStack;
import com.google.common.collect.MapMaker;
import com.zendeno.agent.util.Reflection;
import com.zendeno.agent.util.ReflectiveMethod;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Probe to trace web services.
 */
@InterceptAnnotation(
        spec = @InterceptSpec(
                owner = "addHeader", flags = 6144
        )
)
public class WebServiceProbe extends AbstractInterceptorProbe {
    /**
     * Default for headerName. The same name is used both to write the call site on outgoing
     * requests and to read it from incoming ones.
     */
    public static final String CALLSITE_HEADER = "X-ejt-ws-cs";
    public static final String PAYLOAD_HEADER = "X-ejt-pws";

    /**
     * These indices must match the order of customTypeNames and the telemetry index arrays in
     * getMetaData: 0 is "Synchronous" and 1 is "Asynchronous".
     */
    private static final int SYNC_INDEX = 0;
    private static final int ASYNC_INDEX = 1;
    private static final String SERVICE_CLASS_NAME = "javax/xml/ws/Service";
    private static final String GET_PORT_METHOD = "getPort";
    private static final String CREATE_DISPATCH_METHOD = "createDispatch";
    private static final String INVOKE_ASYNC_METHOD = "invokeAsync";
    private static final String INVOKE_METHOD = "invoke";

    /**
     * Pushed for every intercepted client call, including nested or untraced ones where both
     * fields stay null. This lets every exit pop exactly one entry.
     */
    private static class CallFrame {
        /**
         * WebServicePayload may be null if recording is off.
         */
        WebServicePayload payload;
        /**
         * CallSite may be null if tracking is off.
         */
        ProbeHandler.CallSite callSite;
    }

    /**
     * Payload info, to see which service was called.
     */
    private static class WebServicePayload extends BasePayloadInfo {
        /**
         * Built at call entry, so whatever fillTimingAndId captures reflects the start of the call
         * rather than its end.
         */
        public WebServicePayload(ProbeContext2 context, String description) {
            super(context, description);

            ProbeHandler.fillTimingAndId(context, this);
        }

        @Override
        public int getType() {
            return -33;
        }
    }

    /**
     * Marks a server-side request on the frame stack. A token of 0 means no interception method
     * was entered, so createContext has nothing to exit.
     */
    private static class ExitToken {
        public long token;
    }

    /**
     * Maps port and dispatch objects to their service name. Guava weak keys compare by identity
     * and don't keep the client objects reachable, and the resulting map is concurrent, so threads
     * can share it.
     */
    private final Map<Object, String> serviceNames = new MapMaker().weakKeys().makeMap();

    /**
     * Each thread gets its own ThreadState, so frame stacks and cached reflective methods are
     * never shared between threads.
     */
    private final ThreadLocal<ThreadState> threadStates = new ThreadLocal() {
        protected ThreadState createThreadState() {
            return new ThreadState(WebServiceProbe.this);
        }

        protected Object initialValue() {
            return createThreadState();
        }
    };

    private final String headerName;

    public class ThreadState extends AbstractInterceptorProbe.ManagedContext {
        /**
         * These reflective handles are resolved from the first object seen on this thread and then
         * reused for every later object on the same thread.
         */
        private Class<?> serviceClass;
        private ReflectiveMethod getServiceNameMethod;
        private ReflectiveMethod setRequestHeaderMethod;
        private ReflectiveMethod getRequestHeadersMethod;
        private ReflectiveMethod addHeaderMethod;

        /**
         * Holds CallFrame entries for client calls and ExitToken entries for server requests.
         * Nesting checks look at the top entry's type.
         */
        private CallStack<Object> frames = new CallStack<Object>();

        public ThreadState(AbstractInterceptorProbe p) {
            super(p);
        }
    }

    public WebServiceProbe() {
        this.headerName = CALLSITE_HEADER;
    }

    /**
     * Lets the header name be chosen, for both injection and lookup.
     */
    public WebServiceProbe(String headerName) {
        this.headerName = headerName;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // For the getPort variants, the exit parameter index selects the Class argument: index 1
        // when a QName comes first, and index 0 when the Class comes first. executeMethod passes
        // its HttpMethod (index 1) on entry, and WSHttpHandler.handle passes its HttpExchange
        // (index 0).
        List<InterceptionMethod> definitions = new ArrayList<InterceptionMethod>(Arrays.asList(
                new InterceptionDefinition(SERVICE_CLASS_NAME, "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 70656).setOwner(
                        CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 70656).setOwner(
                        CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, "createDispatch", "(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 70656).setOwner(
                        CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 70656).setOwner(
                        CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 70656).setOwner(
                        CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, "createDispatch", "(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 70656).setOwner(
                        CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, GET_PORT_METHOD, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 70656).setExitParameterIndices(
                        new int[]{1}).setOwner(
                        GET_PORT_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, GET_PORT_METHOD, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 70656).setExitParameterIndices(
                        new int[]{1}).setOwner(
                        GET_PORT_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, GET_PORT_METHOD, "(Ljava/lang/Class;)Ljava/lang/Object;", 70656).setExitParameterIndices(
                        new int[]{0}).setOwner(
                        GET_PORT_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, GET_PORT_METHOD, "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 70656).setExitParameterIndices(
                        new int[]{0}).setOwner(
                        GET_PORT_METHOD),
                new InterceptionDefinition("javax/xml/ws/EndpointReference", GET_PORT_METHOD, "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 70656).setExitParameterIndices(
                        new int[]{0}).setOwner(
                        GET_PORT_METHOD),
                new InterceptionDefinition("org/apache/commons/httpclient/HttpClient", "executeMethod", "(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I", 6144).setOwner(
                        "executeHttp").setEnterParameterIndices(
                        new int[]{1}),
                new InterceptionDefinition("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle", "(Lcom/sun/net/httpserver/HttpExchange;)V", 16384).setOwner("handle").setEnterParameterIndices(
                        new int[]{0})
        ));

        // The MessageHeader hook, which calls injectHeaderAdd, is added only when the recorder
        // isn't a ProbeRecorder.
        if (!(contextImpl.getRecorder() instanceof ProbeRecorder)) {
            // trace the header manager
            definitions.add(new InterceptionDefinition("sun/net/www/MessageHeader", "print", "(Ljava/io/PrintStream;)V", 6144).setOwner(
                    "addHeader"));
        }

        // The same five definitions are built for each of four JAX-WS client stacks: the
        // JDK-internal one, the standalone reference implementation, Axis2 and CXF.
        definitions.addAll(Arrays.asList(proxyMethods("com/sun/xml/internal/ws/client/sei/SEIStub", "com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));
        definitions.addAll(Arrays.asList(proxyMethods("com/sun/xml/ws/client/sei/SEIStub", "com/sun/xml/ws/client/dispatch/DispatchImpl")));
        definitions.addAll(Arrays.asList(proxyMethods("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler", "org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));
        definitions.addAll(Arrays.asList(proxyMethods("org/apache/cxf/jaxws/JaxWsClientProxy", "org/apache/cxf/jaxws/DispatchImpl")));

        return definitions.toArray(new InterceptionMethod[definitions.size()]);
    }

    /**
     * Builds the invocation-handler hook and the dispatch hooks for one stack. The handler hook
     * passes the proxy and the Method on entry (indices 0 and 1), which is what beforeMethodCall
     * needs. The owner strings distinguish invoke, invokeOneWay and the two invokeAsync overloads.
     */
    private InterceptionMethod[] proxyMethods(String stubName, String dispatchImplName) {
        return new InterceptionMethod[]{
                new InterceptionDefinition(stubName, "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", 16640).setOwner(
                        "invocationHandler").setEnterParameterIndices(
                        new int[]{0, 1}),
                new InterceptionDefinition(dispatchImplName, "invoke", "(Ljava/lang/Object;)Ljava/lang/Object;", 16640).setOwner("invoke_invoke"),
                new InterceptionDefinition(dispatchImplName, "invokeOneWay", "(Ljava/lang/Object;)V", 16640).setOwner("invoke_invokeOneWay"),
                new InterceptionDefinition(dispatchImplName, INVOKE_ASYNC_METHOD, "(Ljava/lang/Object;)Ljavax/xml/ws/Response;", 16640).setOwner("invoke_invokeAsync"),
                new InterceptionDefinition(dispatchImplName, INVOKE_ASYNC_METHOD, "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 16640).setOwner(
                        "invoke_invokeAsync")
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl w = (MetaDataImpl) ProbeMetaData.create("Web Services").payload(true).events(true).telemetry(true);
        w.startTelemetryGroup("Web Service Calls");
        // Counts are kept per custom-type index, but average duration is tracked only for
        // synchronous calls.
        w.addCountTelemetry("Synchronous Calls", new int[]{SYNC_INDEX}, "sc", false);
        w.addCountTelemetry("Asynchronous Calls", new int[]{ASYNC_INDEX}, "ac", false);
        w.startTelemetryGroup("Call Duration");
        w.addAverageDurationTelemetry("Average Synchronous Call Duration", new int[]{SYNC_INDEX}, "sd", false);

        w.customTypeNames(new String[]{"Synchronous", "Asynchronous"});

        w.formatPayloadOperation(true);

        return w;
    }

    public void afterServiceInit(Object port, Class clazz, Object service) {
        recordServiceName(service, port);
    }

    /**
     * In addition to recordServiceName, this variant stores the port's runtime class against the
     * service interface name in the recorder's class mode cache. The store happens only if reserve
     * succeeds for that class with the same value 12.
     */
    public void afterServiceInitLinked(Object port, Class clazz, Object service, Class serviceIf) {
        recordServiceName(service, port);

        if (port != null && serviceIf != null) {
            Class ifaceClass = port.getClass();
            ClassModeCache cache = contextImpl.getRecorderDescriptor();
            if (cache.reserve(ifaceClass, 12)) {
                cache.store(ifaceClass, ifaceClass.getName(), serviceIf.getName(), 12);
            }
        }
    }

    /**
     * Pops the current frame and exits the interception method entered for it, if any.
     */
    public void createContext(Class clazz) {
        // An exit with no entry on the stack returns silently instead of failing.
        ThreadState s = currentThreadState();

        if (s.frames.isEmpty()) {
            return;
        }

        Object t = s.frames.pop();

        // A popped CallFrame is discarded here without recording anything; only an ExitToken can
        // lead to an exit.
        if (t instanceof ExitToken) {
            ExitToken k = (ExitToken) t;

            // The token stays 0 when tracking was off, the message was null, the header was
            // missing or empty, or parsing returned null.
            if (k.token != 0) {
                s.manager.exitInterceptionMethod(k.token, null);
            }
        }
    }

    /**
     * Reads the incoming call-site header through the message's getRequestHeaders(), expecting a
     * Map from header name to a List of values. Only the first value is parsed. For example, if
     * the list holds one string, its toString() is parsed, and a non-null descriptor enters an
     * interception method whose token is kept for createContext. The token is pushed even when
     * nothing was entered, which keeps the stack balanced.
     */
    public void enterRequestHeaders(Class clazz, Object instance, Object message) {
        ThreadState s = currentThreadState();

        ExitToken k = new ExitToken();

        if (isTracking() && message != null) {
            if (s.getRequestHeadersMethod == null) {
                // The method is found once from the first message class on this thread and cached
                // for later messages.
                s.getRequestHeadersMethod = Reflection.findMethod(message.getClass(), "getRequestHeaders", new Class[0]);
            }

            Object headers = s.getRequestHeadersMethod.invoke(message);

            if (headers instanceof Map) {
                Object headerObj = ((Map) headers).get(headerName);

                if (headerObj instanceof List) {
                    List l = (List) headerObj;

                    if (!l.isEmpty() && l.get(0) != null) {
                        InterceptionMethodDescriptor m = InterceptionMethodDescriptor.parse(l.get(0).toString());

                        if (m != null) {
                            k.token = s.manager.enterInterceptionMethod(m);
                        }
                    }
                }
            }
        }

        s.frames.push(k);
    }

    /**
     * Loads javax.xml.ws.Service through the service object's own class loader, so isInstance
     * compares against the class the application actually uses. It then calls getServiceName
     * reflectively and stores the result as a string under the port or dispatch object. Any
     * Throwable is swallowed, so a failed lookup only leaves that object without a name.
     */
    private void recordServiceName(Object service, Object serviceAPI) {
        try {
            if (service != null) {
                ThreadState s = currentThreadState();

                if (s.serviceClass == null) {
                    s.serviceClass = Class.forName("javax.xml.ws.Service", true, service.getClass().getClassLoader());
                }

                if (s.getServiceNameMethod == null) {
                    s.getServiceNameMethod = Reflection.getMethod(s.serviceClass, "getServiceName", new Class[0]);
                }

                // A null port or dispatch result, or a service that isn't a javax.xml.ws.Service,
                // is skipped.
                if (serviceAPI != null && s.serviceClass.isInstance(service)) {
                    Object serviceName = s.getServiceNameMethod.invoke(service);

                    if (serviceName != null) {
                        serviceNames.put(serviceAPI, serviceName.toString());
                    }
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Adds the call-site header to a header collection through its add(String, String) method. It
     * acts only when tracking is on and the top of this thread's stack is a CallFrame with a call
     * site; an empty stack or an ExitToken on top leaves the headers untouched.
     */
    public void injectHeaderAdd(Class clazz, Object headers) {
        if (!isTracking()) {
            return;
        }

        ThreadState s = currentThreadState();

        if (s.frames.isEmpty()) {
            return;
        }

        Object t = s.frames.peek();

        if (t instanceof CallFrame) {
            CallFrame f = (CallFrame) t;

            if (f.callSite != null) {
                if (s.addHeaderMethod == null) {
                    s.addHeaderMethod = Reflection.getMethod(headers.getClass(), "add", new Class[]{String.class, String.class});
                }

                s.addHeaderMethod.invoke(headers, headerName, f.callSite.toRemoteString());
            }
        }
    }

    /**
     * Does the same as injectHeaderAdd for the commons HttpClient path, setting the header on the
     * HttpMethod through setRequestHeader(String, String).
     */
    public void injectRequestHeader(Class clazz, Object client, Object httpMethod) {
        if (httpMethod == null || !isTracking()) {
            return;
        }

        ThreadState s = currentThreadState();

        if (s.frames.isEmpty()) {
            return;
        }

        Object t = s.frames.peek();

        if (t instanceof CallFrame) {
            CallFrame f = (CallFrame) t;

            if (f.callSite != null) {
                if (s.setRequestHeaderMethod == null) {
                    s.setRequestHeaderMethod = Reflection.getMethod(httpMethod.getClass(), "setRequestHeader", new Class[]{String.class, String.class});
                }

                s.setRequestHeaderMethod.invoke(httpMethod, headerName, f.callSite.toRemoteString());
            }
        }
    }

    /**
     * Opens a client call made through a proxy's invocation handler. When neither recording nor
     * tracking is on, or a CallFrame is already on top, an empty frame is pushed so that the
     * nested or untraced call still pops one entry. Otherwise the payload text is an async prefix,
     * used only for Future-returning methods, followed by the service name and method name. For
     * example, synchronous submit() on a proxy named OrderService gives "" + "OrderService" + "."
     * + "submit" = "OrderService.submit".
     */
    public void beforeMethodCall(Class clazz, Object handler, Object proxy, Method m) {
        CallFrame f = new CallFrame();

        ProbeContext2 context = contextImpl;

        boolean recording = context.isRecording();
        boolean tracking = isTracking();

        ThreadState s = currentThreadState();
        CallStack<Object> fs = s.frames;

        // don't enter a tier for nested calls
        if (!(recording || tracking) || (!fs.isEmpty() && (fs.peek() instanceof CallFrame))) {
            fs.push(f);
            return;
        }

        if (recording) {
            String serviceName = serviceNames.get(proxy);

            String operation = m.getReturnType() != null && Future.class.isAssignableFrom(m.getReturnType()) ? metaData.getOperationName(ASYNC_INDEX) : "";

            if (serviceName != null) {
                f.payload = new WebServicePayload(context, operation + serviceName + "." + m.getName());
            } else {
                // Without a recorded service name, the method's declaring class and name are used
                // instead.
                f.payload = new WebServicePayload(context, operation + describeMethod(m));
            }
        }

        if (tracking) {
            // Entering a call site here makes it available to the header hooks while the frame is
            // on top, and finishCall exits it.
            f.callSite = s.manager.enterCallSite(clazz.getName(), INVOKE_METHOD);
        }

        fs.push(f);
    }

    public void afterMethodCall(Class clazz) {
        finishCall();
    }

    /**
     * Opens a Dispatch-style call and follows the same nesting rule as beforeMethodCall. A payload
     * is created only if a service name was recorded for arg, so calls on unnamed objects get
     * none. The async prefix is applied only when name equals INVOKE_ASYNC_METHOD.
     */
    public void beforeNamedCall(String name, Class clazz, Object arg) {
        CallFrame f = new CallFrame();

        ProbeContext2 context = contextImpl;

        boolean recording = context.isRecording();
        boolean tracking = isTracking();

        ThreadState s = currentThreadState();
        CallStack<Object> fs = s.frames;

        // don't enter a tier for nested calls
        if (!(recording || tracking) || (!fs.isEmpty() && (fs.peek() instanceof CallFrame))) {
            fs.push(f);
            return;
        }

        if (recording) {
            String serviceName = serviceNames.get(arg);

            if (serviceName != null) {
                String x = name.equals(INVOKE_ASYNC_METHOD) ? metaData.getOperationName(ASYNC_INDEX) : "";
                f.payload = new WebServicePayload(context, x + serviceName);
            }
        }

        if (tracking) {
            // The call site is named after the intercepted operation rather than "invoke".
            f.callSite = s.manager.enterCallSite(clazz.getName(), name);
        }

        fs.push(f);
    }

    public void afterNamedCall(String name, Class clazz) {
        finishCall();
    }

    /**
     * Pops one entry for a client call exit. A CallFrame's payload, which may be null, is recorded
     * under SYNC_INDEX. The call site is exited only if one was entered, which keeps the manager's
     * call-site nesting balanced. An ExitToken popped here is dropped without exiting its
     * interception method.
     */
    private void finishCall() {
        ThreadState s = currentThreadState();
        CallStack<Object> fs = s.frames;

        if (fs.isEmpty()) {
            return;
        }

        Object t = fs.pop();

        if (t instanceof CallFrame) {
            CallFrame f = (CallFrame) t;

            recordPayload(s.manager, f.payload, SYNC_INDEX);

            if (f.callSite != null) {
                s.manager.exitCallSite();
            }
        }
    }

    private ThreadState currentThreadState() {
        return threadStates.get();
    }

    /**
     * Produces text such as "com.example.Api.ping" from the method's declaring class and its name.
     */
    private String describeMethod(Method m) {
        return m.getDeclaringClass().getName() + '.' + m.getName();
    }

}
