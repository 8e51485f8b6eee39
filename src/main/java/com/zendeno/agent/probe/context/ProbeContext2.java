/*
 * Creates probe events for an interceptor probe and hands them, with payloads, to a recorder built
 * reflectively from the class given at construction. Events are typed by integer: 1 for open, 2
 * for close and 10 plus a category for custom, and each may be tied to a control object the
 * recorder finds or creates for an instrumented object. A second recorder, the collector, is
 * either the same object or a separate ProbeRecorder tuned from the metadata. The context also
 * keeps an enable state set by configuration changes, a payload stack, a user map and a per-thread
 * cache of interface checks.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ClassModeCache;
import com.zendeno.agent.probe.EnhancedInterceptorContext;
import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.EventKind;
import com.zendeno.agent.probe.event.PrimaryProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.ObjectPayload;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * the standard implementation of an <code>EnhancedInterceptorContext</code>,
 * creates events and passes them to its recorder
 */
public class ProbeContext2 extends ProbeBase implements EnhancedInterceptorContext {
    /**
     * Enabled or disabled state from the last configuration change.
     */
    private ProbeCallback state = ProbeCallback.ENABLED;
    /**
     * When set at construction, the context counts as suppressed regardless of state.
     */
    private boolean suppressed;

    /**
     * The recorder itself, does the actual work.
     */
    private final AbstractRecorder recorder;

    /**
     * Is the recorder itself when the recorder class is a ProbeRecorder, otherwise a separate
     * ProbeRecorder; never null after construction.
     */
    private final ProbeRecorder collector;

    private final MetaDataImpl metaData;

    private String name;

    /**
     * Integer.MAX_VALUE means unset, and createPayloadInfo refuses to run until a real value is
     * set; the value also serves as this context's id.
     */
    private int payloadSize = Integer.MAX_VALUE;

    /**
     * Returned as-is by getMap for callers to keep their own data in.
     */
    private final Map userMap = new HashMap();

    @SuppressWarnings("unchecked")
    private final ThreadLocalStack<PayloadInfo> payloadStack = new ThreadLocalStack<PayloadInfo>();
    /**
     * Per thread, maps a class to interface name to the answer of implementsInterface; the
     * WeakHashMap keys do not keep cached classes reachable.
     */
    @SuppressWarnings("unchecked")
    private final ThreadLocal<Map<Class, Map<String, Boolean>>> interfaceCache = new ThreadLocal<Map<Class, Map<String, Boolean>>>() {
        protected Map<Class, Map<String, Boolean>> createMap() {
            return new WeakHashMap<Class, Map<String, Boolean>>();
        }

        @Override
        protected Map<Class, Map<String, Boolean>> initialValue() {
            return createMap();
        }
    };

    /**
     * Use this constructor if the context should be marked as suppressed.
     */
    public ProbeContext2(String name, Class<? extends AbstractRecorder> recorderClass, Probe probe, int payloadSize, boolean doNotDump) {
        this(name, recorderClass, probe, payloadSize);
        // The flag is set after the chained constructors return, so while the recorder is being
        // built the context still counts as not suppressed.
        this.suppressed = doNotDump;
    }

    public ProbeContext2(String name, Class<? extends AbstractRecorder> recorderClass, Probe probe, int payloadSize) {
        this(name, recorderClass, probe);
        this.payloadSize = payloadSize;
    }

    /**
     * The probe's metadata must be a MetaDataImpl or the cast fails; a BaseProbe gets this context
     * before the recorder exists and gets the recorder right after it is built.
     */
    public ProbeContext2(String name, Class<? extends AbstractRecorder> recorderClass, Probe probe) {
        super(probe);
        this.name = name;
        if (probe != null) {
            this.metaData = (MetaDataImpl) probe.getMetaData();
            if (probe instanceof BaseProbe) {
                ((BaseProbe) probe).setContext(this);
            }
        } else {
            this.metaData = null;
        }
        try {
            // The recorder class must expose a public constructor taking Probe, MetaDataImpl and
            // ProbeContext2; any failure, including one thrown inside that constructor, surfaces
            // as a RuntimeException and the context is not built.
            recorder = recorderClass.getConstructor(Probe.class, MetaDataImpl.class, ProbeContext2.class).newInstance(probe, getMetaData(), this);
            if (probe != null && probe instanceof BaseProbe) {
                ((BaseProbe) probe).setRecorder(recorder);
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        if (ProbeRecorder.class.isAssignableFrom(recorderClass)) {
            collector = (ProbeRecorder) recorder;
        } else {
            collector = new ProbeRecorder(probe, getMetaData(), this);
        }
        // Without metadata the collector keeps its own defaults for these three flags.
        if (this.metaData != null) {
            collector.setDisabled(this.metaData.isUncappedEvents());
            collector.setUseSecondary(this.metaData.isUntimed());
            collector.setHeapDump(this.metaData.isHeapWalkerControlObject());
        }
    }

    public String getName() {
        return name;
    }

    public ClassModeCache getRecorderDescriptor() {
        return recorder.createDescriptor();
    }

    public ProbeRecorder getCollector() {
        return collector;
    }

    public AbstractRecorder getRecorder() {
        return recorder;
    }

    /**
     * On a change in configuration of an interceptor, modify enable/disable state and pass the configuration on to the probe
     */
    public void applyConfiguration(XmlProbeBase probeConfiguration, ProbeCallback modeChanged, boolean temporary) {
        // UNCHANGED keeps the previous state, so for example a DISABLED context stays suppressed
        // until a change to another state arrives; the probe receives the configuration either
        // way.
        if (modeChanged != ProbeCallback.UNCHANGED) {
            this.state = modeChanged;
        }
        if (probe instanceof BaseProbe) {
            ((BaseProbe) probe).setConfiguration(probeConfiguration, modeChanged, temporary);
        }
    }


    public void onEnter(Object caller, Class callerClass, String methodName, String className, String methodSignature, Object[] args) throws Throwable {
        ((InterceptorProbe) probe).interceptionEnter(this, caller, callerClass, methodName, className, methodSignature, args);
    }

    public void onExit(Class callerClass, String methodName, String className, String methodSignature, Object retVal) throws Throwable {
        ((InterceptorProbe) probe).interceptionExit(this, callerClass, methodName, className, methodSignature, retVal);
    }

    public void onExceptionExit(Class callerClass, String methodName, String className, String methodSignature, Throwable throwable) throws Throwable {
        ((InterceptorProbe) probe).interceptionExceptionExit(this, callerClass, methodName, className, methodSignature, throwable);
    }

    /**
     * Every class name is accepted.
     */
    public boolean isEnabledFor(String className) {
        return true;
    }

    public MetaDataImpl getMetaData() {
        return metaData;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    /**
     * Suppression from construction is permanent; only the state part can be lifted by
     * applyConfiguration.
     */
    public boolean isSuppressed() {
        return suppressed || state == ProbeCallback.DISABLED;
    }

    /**
     * The id is the payload size, so buildCalleeName yields a name ending in P7Callee for 7,
     * PM5Callee for -5, and P2147483647Callee while the size is unset.
     */
    @Override
    public int getId() {
        return getPayloadSize();
    }

    public void setPayloadSize(int fixedTypeId) {
        this.payloadSize = fixedTypeId;
    }

    /**
     * Same as the two-argument form with a null value, so it also needs the payload size set.
     */
    public PayloadInfo createPayloadInfo(String key) {
        return createPayloadInfo(key, null);
    }

    public PayloadInfo createPayloadInfo(String key, Object newValue) {
        // Example: a context built with the three-argument constructor and never given
        // setPayloadSize throws here on its first payload.
        if (payloadSize == Integer.MAX_VALUE) {
            throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
        }
        ObjectPayload payload = new ObjectPayload(this, key, newValue, payloadSize);
        // The recorder learns of the payload before the caller gets it back.
        recorder.updatePayload(payload);
        return payload;
    }

    public void push(PayloadInfo payload) {
        payloadStack.push(payload);
    }

    public PayloadInfo pop() {
        // An empty stack yields null rather than an exception, so callers must null-check.
        if (payloadStack.isEmpty()) {
            return null;
        } else {
            return (PayloadInfo) payloadStack.pop();
        }
    }

    public boolean isPayloadStackEmpty() {
        return payloadStack.isEmpty();
    }

    public void addPayloadInfo(PayloadInfo payload) {
        // Delegates with a null thread manager.
        recordPayload(null, payload);
    }

    /**
     * Pass a payload to the recorder.
     */
    public void recordPayload(ProbeThreadManager manager, PayloadInfo payload) {
        // The payload must be a BasePayloadInfo, otherwise the cast throws ClassCastException.
        recorder.recordPayload(manager, (BasePayloadInfo) payload);
    }


    /**
     * Main method for creating an event image
     */
    private PrimaryProbeEvent createEvent(ProbeThreadManager manager, int eventType, Object attachTo) {
        // Only open events (type 1) may create a control object, and only close events (type 2)
        // set the hotspot flag; a custom type such as 13 (category 3) only looks one up. With a
        // null attachTo no lookup happens and the event has no control object.
        PrimaryProbeEvent event = createEventInstance(eventType);
        if (attachTo != null) {
            event.setControlObject(findOrCreateStructure(manager, attachTo, eventType == 1, eventType == 2));
        }
        return event;
    }

    /**
     * Private helper method to obtain an empty probe event
     */
    private PrimaryProbeEvent createEventInstance(int eventType) {
        PrimaryProbeEvent event;
        // Without metadata a plain event is built; otherwise the metadata's event kind and
        // secondary-payload flag choose the event, which is always timed.
        if (metaData == null) {
            event = new PrimaryProbeEvent(eventType);
        } else {
            EventKind eventKind = metaData.getEventType();
            boolean timed = true;
            event = (PrimaryProbeEvent) BaseProbeEvent.createEvent(eventType, metaData.isSecondaryPayloads(), eventKind, timed);
        }
        return event;
    }

    /**
     * Private helper method to combine event image creation and payload wrapping
     */
    private PrimaryProbeEvent createEventWithPayload(ProbeThreadManager manager, int eventType, BasePayloadInfo payload, Object attachTo) {
        PrimaryProbeEvent resp = createEvent(manager, eventType, attachTo);
        // The event that fillFrom returns is what callers receive.
        return resp.fillFrom(payload);
    }

    public ProbeEvent createOpenEventWithPayload(ProbeThreadManager manager, PayloadInfo payload, Object attachTo) {
        return createEventWithPayload(manager, 1, (BasePayloadInfo) payload, attachTo);
    }

    public ProbeEvent createCloseEventWithPayload(ProbeThreadManager manager, PayloadInfo payload, Object attachTo) {
        return createEventWithPayload(manager, 2, (BasePayloadInfo) payload, attachTo);
    }

    public ProbeEvent createCustomEventWithPayload(ProbeThreadManager manager, PayloadInfo payload, int customCategory, Object attachTo) {
        // Custom categories are offset by 10, so category 0 becomes type 10; setCustomState uses
        // the same offset for states.
        return createEventWithPayload(manager, 10 + customCategory, (BasePayloadInfo) payload, attachTo);
    }

    public ProbeEvent createNamedOpenEvent(ProbeThreadManager manager, String eventDescription, Object attachTo) {
        return createEvent(manager, 1, attachTo).recordString(this, eventDescription);
    }

    public ProbeEvent createOpenEventWithArgs(ProbeThreadManager manager, String prefix, Object attachTo, Object[] args) {
        return createEventWithArgs(manager, prefix, attachTo, 0, args);
    }


    public ProbeEvent createOpenEvent(PayloadInfo payload, Object attachTo) {
        return createOpenEventWithPayload(null, payload, attachTo);
    }

    public ProbeEvent createCloseEvent(PayloadInfo payload, Object attachTo) {
        return createCloseEventWithPayload(null, payload, attachTo);
    }

    public ProbeEvent createCustomEvent(PayloadInfo payload, int customCategory, Object attachTo) {
        return createCustomEventWithPayload(null, payload, customCategory, attachTo);
    }

    public ProbeEvent createOpenEvent(String eventDescription, Object attachTo) {
        return createNamedOpenEvent(null, eventDescription, attachTo);
    }

    public ProbeEvent createOpenEvent(String prefix, Object attachTo, Object[] args) {
        return createOpenEventWithArgs(null, prefix, attachTo, args);
    }

    /**
     * Create an open event that is not attached to an object.
     */
    public ProbeEvent createSimpleEvent(String eventDescription) {
        return createEvent(null, 1, null).recordString(this, eventDescription);
    }

    public ProbeEvent createCustomEventWithArgs(String prefix, Object attachTo, int customCategory, Object[] args) {
        return createEventWithArgs(null, prefix, attachTo, customCategory, args);
    }

    public ProbeEvent createEventWithArgs(ProbeThreadManager manager, String prefix, Object attachTo, int customCategory, Object[] args) {
        // The event is always of open type; customCategory does not enter the event type but is
        // stored on the control object along with args.
        PrimaryProbeEvent eventImage = createEventInstance(1);
        ControlObject descriptor;
        if (attachTo != null) {
            // Created if missing; when attachTo is null or the lookup yields null, the event
            // carries only the prefix.
            descriptor = findOrCreateStructure(manager, attachTo, true, false);
            if (descriptor != null) {
                eventImage.setControlObject(descriptor);
                descriptor.setType(customCategory);
                descriptor.setAdditionalData(args);
            }
        }
        return eventImage.recordString(this, prefix);
    }


    /**
     * Create a close event for an object.
     */
    public ProbeEvent createProbeEvent(Object targetObject) {
        return createProbeEventFor(null, targetObject);
    }

    /**
     * Create a close event for an object.
     */
    public ProbeEvent createProbeEventFor(ProbeThreadManager manager, Object targetObject) {
        PrimaryProbeEvent resp = createEventInstance(2);
        // Looks up without creating, with the hotspot flag set; when nothing is found the event
        // records a null string instead of a descriptor.
        ControlObject descriptor = findOrCreateStructure(manager, targetObject, false, true);
        if (descriptor != null) {
            resp.setControlObject(descriptor);
            resp.recordValue(this, descriptor.getDescriptor());
        } else {
            resp.recordString(this, null);
        }
        return resp;
    }

    /**
     * Create a close event for a known control object.
     */
    public ProbeEvent createEventFromStructure(ControlObject descriptor) {
        PrimaryProbeEvent eventImage = createEventInstance(2);
        // descriptor must be non-null, as its descriptor is read immediately.
        eventImage.setControlObject(descriptor);
        eventImage.recordValue(this, descriptor.getDescriptor());
        return eventImage;

    }

    public ProbeEvent createCloseEvent(String eventDescription, Object attachTo) {
        return createCloseEventNamed(null, eventDescription, attachTo);
    }

    public ProbeEvent createCustomEvent(String eventDescription, int customCategory, Object attachTo) {
        return createCustomEventNamed(null, eventDescription, customCategory, attachTo);
    }

    public ProbeEvent createCloseEventNamed(ProbeThreadManager manager, String eventDescription, Object attachTo) {
        return createEvent(manager, 2, attachTo).recordString(this, eventDescription);
    }

    public ProbeEvent createCustomEventNamed(ProbeThreadManager manager, String eventDescription, int customCategory, Object attachTo) {
        return createEvent(manager, 10 + customCategory, attachTo).recordString(this, eventDescription);
    }

    /**
     * Mark the control object of an object as closed.
     *
     * @param targetObject  The object in question.
     */
    public void markClosed(ProbeThreadManager manager, Object targetObject) {
        // State 3 marks closed; the lookup neither creates, sets the hotspot flag nor cleans, and
        // an object without a control object is ignored.
        ControlObject descriptor = findStructureInternal(manager, targetObject, false, false, false);
        if (descriptor != null) {
            descriptor.setCurrentState(3);
        }
    }

    /**
     * Set a custom state, specific to this probe.
     */
    public void startCustomState(Object targetObject, int category) {
        setCustomState(null, targetObject, category);
    }

    /**
     * Set a custom state, specific to this probe, with given manager.
     */
    public void setCustomState(ProbeThreadManager manager, Object targetObject, int category) {
        ControlObject descriptor = findStructureInternal(manager, targetObject, false, false, false);
        if (descriptor != null) {
            // Example: category 2 is stored as state 12.
            descriptor.setCurrentState(category + 10);
        }
    }

    public String getOpenEventDescription(Object targetObject) {
        return describeOpenEvent(null, targetObject);
    }

    public String describeOpenEvent(ProbeThreadManager manager, Object targetObject) {
        // Null is returned for a null target, an object without a control object, or a control
        // object without a descriptor.
        if (targetObject != null) {
            final ControlObject descriptor = findStructureInternal(manager, targetObject, false, false, false);
            if (descriptor != null && descriptor.getDescriptor() != null) {
                Object desc = descriptor.getDescriptor();
                return desc != null ? desc.toString() : null;
            }
        }
        return null;
    }

    public Object getOpenEventDescriptor(Object targetObject, int category, boolean defer) {
        return getEventDescriptor(null, targetObject, category, defer);
    }

    public Object getEventDescriptor(ProbeThreadManager manager, Object targetObject, int category, boolean defer) {
        if (targetObject != null) {
            // defer is passed as the clean flag of the lookup.
            final ControlObject descriptor = findStructureInternal(manager, targetObject, false, false, defer);
            if (descriptor != null) {
                // A category of 0 or more sets a custom state (0 gives 10); a negative one marks
                // the object closed with state 3.
                descriptor.setCurrentState(category > -1 ? category + 10 : 3);
                return descriptor.getDescriptor();
            }
        }
        return null;
    }

    public void addEvent(ProbeEvent event) {
        // Uses 1 as the logical thread id.
        recordEvent(event, 1);
    }

    /**
     * Pass an event to the recorder.
     */
    public void recordEvent(ProbeEvent event, int awareOfThreads) {
        // The event must be a PrimaryProbeEvent; the int is passed on as the logical thread id.
        recorder.recordEvent((PrimaryProbeEvent) event, awareOfThreads);
    }

    /**
     * Check if a class is implementing an interface
     *
     * @param classToInspect the target class (where the super classes and interfaces are to be located)
     * @param interfaceName  fully qualified name of the interface
     * @return true if the class is implementing that interface
     */
    public boolean implementsInterface(Class classToInspect, String interfaceName) {
        // Both true and false answers are cached per thread and class, so a class's interfaces are
        // walked at most once per thread and interface name.
        Map<Class, Map<String, Boolean>> threadCache = interfaceCache.get();
        Map<String, Boolean> mapForClass = threadCache.get(classToInspect);
        if (mapForClass == null) {
            mapForClass = new HashMap<String, Boolean>();
            threadCache.put(classToInspect, mapForClass);
        }
        Boolean result = (Boolean) mapForClass.get(interfaceName);
        if (result == null) {
            result = implementsInterfaceRecursive(classToInspect, interfaceName);
            mapForClass.put(interfaceName, result);
        }
        return result;
    }

    /**
     * Test whether the class name and method signature equal the given pattern class and method.
     */
    public boolean isTargetMethod(String className, String methodSignature, String classPattern, String methodPattern) {
        // Plain string equality with no wildcards; className and methodSignature must be non-null.
        return className.equals(classPattern) && methodSignature.equals(methodPattern);
    }

    public boolean isRecording() {
        return recorder.isRecordingActive();
    }

    /**
     * Depth-first over each direct interface and its superinterfaces, then up the superclass chain
     * until getSuperclass returns null; for ArrayList and java.util.Collection, for instance, it
     * finds Collection through List. Only interfaces are matched by name, never the class itself.
     */
    private static Boolean implementsInterfaceRecursive(Class classToInspect, String interfaceName) {
        Class interfaces[] = classToInspect.getInterfaces();
        for (Class anInterface : interfaces) {
            if ((anInterface.getName().equals(interfaceName)) || implementsInterfaceRecursive(anInterface, interfaceName)) {
                return Boolean.TRUE;
            }
        }
        Class superClass = classToInspect.getSuperclass();
        if (superClass == null) {
            return Boolean.FALSE;
        } else {
            return implementsInterfaceRecursive(superClass, interfaceName);
        }
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods2() {
        // Same result as ProbeBase's version: the interceptor probe's own methods plus any bound
        // by its InterceptAnnotation.
        return withAnnotated(probe, probe instanceof InterceptorProbe ? ((InterceptorProbe) probe).getInterceptionMethods() : null);
    }

    public Map getMap() {
        return userMap;
    }

    /**
     * Look up the control object for a key and an object.
     */
    public ControlObject findStructure(Object id, Object targetObject) {
        return recorder.findStructureFor(id, targetObject);
    }

    public void removeStructure(Object id) {
        // Removal is done through the recorder's recordObject with the key.
        recorder.recordObject(id);
    }

    public void storePayload(BasePayloadInfo payload) {
        recorder.storePayload(payload);
    }

    public boolean hasPendingData() {
        return recorder.hasPendingRecords();
    }

    public ControlObject findOrCreateStructure(ProbeThreadManager manager, Object targetObject, boolean create, boolean hotspot) {
        // Always a cleaning lookup; only the lookups that set or read state may skip cleaning.
        return findStructureInternal(manager, targetObject, create, hotspot, true);
    }

    /**
     * Main method for probing or generating a control object for an object, given the configuration context.
     */
    private ControlObject findStructureInternal(ProbeThreadManager manager, Object targetObject, boolean create, boolean hotspot, boolean clean) {
        // Every control-object lookup in this class except findStructure goes through here.
        return recorder.findStructure(manager, targetObject, create, hotspot, clean);
    }

    public ProbeCallback getState() {
        return state;
    }

}
