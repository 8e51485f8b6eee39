/*
 * Base for interceptor probes, providing a tracking switch, empty interception callbacks for
 * subclasses to override, console dumps of call data, and the logic that records a payload and may
 * turn it into a typed event. recordPayload looks up the payload's event type in the probe
 * metadata, records or stores the payload through the shared probe context, and adds an event when
 * a type is known. PayloadSlot and ManagedContext give per-use state that captures the recorder's
 * thread manager and counts nesting, so only the outermost exit hands out the payload.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.Reflection.Types;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.util.Arrays;

public abstract class AbstractInterceptorProbe extends BaseProbe implements InterceptorProbe {

    public static final String NO_CREATION_INFO_AVAILABLE = "<no creation info available>";

    /**
     * Off by default; isTracking also needs the probe enabled and the recorder recording call
     * trees.
     */
    protected boolean tracking = false;

    public AbstractInterceptorProbe tracking(boolean tracking) {
        this.tracking = tracking;
        return this;
    }

    protected boolean isTracking() {
        // When enabled and tracking are both true, the recorder is read from the context, so
        // setContext must have been called by then.
        return enabled && tracking && getInterceptorRecorder().isCallTreeRecording();
    }

    /**
     * Prints the intercepted call to standard output; args must not be null, since Arrays.asList
     * is called on it.
     */
    protected void debugEnter(String className, String methodName, String methodSignature, Object object, Object[] args) {
        System.out.println("annotation enter with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + className);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  parameters " + Arrays.asList(args));
        System.out.println();
    }

    protected void debugExit(String className, String methodName, String methodSignature, Object ret) {
        System.out.println("annotation exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + className);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  return value " + ret);
        System.out.println();
    }

    protected void debugExceptionExit(String className, String methodName, String methodSignature, Throwable exception) {
        System.out.println("annotation exception exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + className);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  throwable " + exception);
        System.out.println();
    }

    /**
     * Empty defaults, so a subclass overrides only the callbacks it needs.
     */
    public void interceptionEnter(InterceptorContext interceptorContext, Object object, Class caller, String className, String methodName, String methodSignature, Object[] args) throws Throwable {}
    public void interceptionExit(InterceptorContext interceptorContext, Class caller, String className, String methodName, String methodSignature, Object ret) throws Throwable {}
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Class caller, String className, String methodName, String methodSignature, Throwable exception) throws Throwable {}

    protected void recordPayload(ProbeThreadManager manager, BasePayloadInfo payload) {
        // With a default type of -1, a payload whose description has no type in the metadata is
        // still recorded but gets no event.
        recordPayload(manager, payload, -1);
    }

    /**
     * Subclasses return false to have a payload only stored in the context instead of recorded.
     */
    protected boolean isAnnotatePayload(int type) {
        return true;
    }

    protected void recordPayload(ProbeThreadManager manager, BasePayloadInfo payload, int defaultType) {
        if (payload != null) {
            boolean hasDefaultType = false;
            int type = metaData.getType(payload.getDescription());
            // -1 means the description has no mapped type; the default type is then used and
            // flagged, and the flag later skips the descriptor trimming.
            if (type == -1) {
                type = defaultType;
                hasDefaultType = true;
            }
            payload.calculateTime(contextImpl);
            if (isAnnotatePayload(type)) {
                contextImpl.recordPayload(manager, payload);
            } else {
                contextImpl.storePayload(payload);
            }
            if (type > -1) {
                final BaseProbeEvent probeEvent = (BaseProbeEvent) contextImpl.createCustomEventWithPayload(manager, payload, type, null);
                // Trimming applies only to a type found in the metadata, and only when the context
                // has pending data and payload operations are formatted.
                if (contextImpl.hasPendingData() && metaData.isFormatPayloadOperation() && !hasDefaultType) {
                    String formatId = metaData.getOperationName(type);
                    // Drops the operation name's length from the front of the description: a
                    // 4-character name and a 10-character description leave the last 6 characters.
                    // The description must be at least as long as the name, or substring throws.
                    probeEvent.withDescriptor(contextImpl, payload.getDescription().substring(formatId.length()));
                }
                contextImpl.addEvent(probeEvent);
            }
        }
    }

    /**
     * Tells PayloadSlot.exit whether to clear the slot after handing out the payload; a subclass
     * returns false to keep it.
     */
    protected boolean isResetPayload() {
        return true;
    }

    public ProbeRecorder.OpenEventCreator getOpenEventCreator() {
        return new ProbeRecorder.OpenEventCreator() {
            public ProbeEvent createOpenEvent(Object args) {
                // The event text is the subclass's creation text, which defaults to the no-info
                // placeholder.
                return contextImpl.createOpenEvent(getUnrecordedCreationText(args), args);
            }
        };
    }

    public String getUnrecordedCreationText(Object args) {
        return NO_CREATION_INFO_AVAILABLE;
    }

    protected static final Class[] CLASSES_NO_PARAMETERS = new Class[0];
    protected static final Object[] OBJECTS_NO_PARAMETERS = new Object[0];

    public static class PayloadSlot<T extends BasePayloadInfo> extends ManagedContext {
        public T payload;
        private int depth;

        public PayloadSlot(AbstractInterceptorProbe probe) {
            super(probe);
        }

        public boolean enter() {
            // True only for the outermost entry: depth goes from 0 to 1 and returns true, and a
            // nested call goes from 1 to 2 and returns false.
            return depth++ == 0;
        }

        // returns the payload only when the outermost nesting level is left
        public T exit(AbstractInterceptorProbe probe) {
            // Normal flow continues only when depth falls to zero. With depth 2 the first exit
            // goes to 1 and returns null, and the second goes to 0 and returns the payload. An
            // exit at depth 0 returns null and leaves depth unchanged.
            payload: if (depth > 0 && --depth == 0) {
                break payload;
            } else {
                return null;
            }
            T payload = this.payload;
            if (probe.isResetPayload()) {
                this.payload = null;
            }
            return payload;
        }

        public BasePayloadInfo takePayload() {
            // Clears the slot every time, unlike exit, which checks isResetPayload.
            BasePayloadInfo ret = payload;
            payload = null;
            return ret;
        }

        public void setPayload(T payload) {
            this.payload = payload;
        }
    }

    public static class ManagedContext extends Types {
        public final ProbeThreadManager manager;

        protected ManagedContext(AbstractInterceptorProbe probe) {
            // The probe's context must be set before construction; the manager is captured once
            // and is not refreshed if the context changes later.
            manager = probe.contextImpl.getRecorder().getThreadManager();
        }
    }
}
