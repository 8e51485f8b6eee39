/*
 * Times JMS message delivery: intercepted MessageListener.onMessage calls and MessageConsumer
 * receive calls each start a timer on entry, and the matching end handler pops it, fills in a
 * description and reports a payload plus a custom event typed synchronous or asynchronous. When a
 * call is not recorded, the handler still enters the timer so the later pop stays paired.
 * Descriptions come from an optional configured script, else from the message's JMS destination
 * read by reflection. setConfiguration copies the script and the two recording switches from a
 * JmsConfig.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.errors.ThreadTimers;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class JmsProbe extends AbstractInterceptorProbe {

    private static final String MESSAGE_LISTENER_CLASS = "javax.jms.MessageListener";
    private static final String MESSAGE_CONSUMER_CLASS = "javax.jms.MessageConsumer";

    public static final int SYNCHRONOUS_TYPE = 0;
    public static final int ASYNCHRONOUS_TYPE = 1;

    private Script descriptionScript;
    private boolean recordSynchronous = true;
    private boolean recordAsynchronous = true;

    private ThreadTimers timers = new ThreadTimers();

    /**
     * Only the onMessage definition passes parameter index 0, the message; the receive variants
     * get their message later in onMessageReceived.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        int executionFlags = 8224;
        return new InterceptionMethod[] {
                new InterceptionDefinition(MESSAGE_LISTENER_CLASS, "onMessage", "(Ljavax/jms/Message;)V", executionFlags).setOwner("onMessage").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(MESSAGE_CONSUMER_CLASS, "receive", "()Ljavax/jms/Message;", executionFlags).setOwner("receive"),
                new InterceptionDefinition(MESSAGE_CONSUMER_CLASS, "receive", "(J)Ljavax/jms/Message;", executionFlags).setOwner("receive"),
                new InterceptionDefinition(MESSAGE_CONSUMER_CLASS, "receiveNoWait", "()Ljavax/jms/Message;", executionFlags).setOwner("receive")
        };
    }



    /**
     * Starts a timed payload only when asynchronous recording is on, recording is active, the
     * message is non-null and the calling class implements MessageListener; otherwise it only
     * enters the timer to keep nesting paired.
     */
    public void onMessageListener(Class callingClass, Object messageListener, Object message) {
        if (recordAsynchronous && contextImpl.isRecording() && message != null && contextImpl.implementsInterface(callingClass, MESSAGE_LISTENER_CLASS)) {
            startTiming(describeMessage(message));
        } else {
            ((ThreadTimers.ThreadTimer) timers.get()).enter();
        }
    }

    /**
     * Ends with ASYNCHRONOUS_TYPE and a null description, so the one set at start is kept.
     */
    public void onReceiveEnd(Class callingClass) {
        finishTiming(null, ASYNCHRONOUS_TYPE);
    }

    /**
     * Failures pop the timer without reporting a payload or event.
     */
    public void onReceiveFailure(Throwable x, Class callingClass) {
        timers.pop();
    }

    /**
     * The message is not known until receive returns, so the payload starts without a description.
     */
    public void onReceiveStart(Class callingClass, Object messageConsumer) {
        if (recordSynchronous && contextImpl.isRecording() && contextImpl.implementsInterface(callingClass, MESSAGE_CONSUMER_CLASS)) {
            startTiming((String) null);
        } else {
            ((ThreadTimers.ThreadTimer) timers.get()).enter();
        }
    }

    /**
     * A receive that returned no message is described as "null message".
     */
    public void onMessageReceived(Object message, Class callingClass) {
        finishTiming(describeMessage(message), SYNCHRONOUS_TYPE);
    }

    public void onListenerFailure(Throwable x, Class callingClass) {
        timers.pop();
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl result = (MetaDataImpl) ProbeMetaData.create("JMS")
                .payload(true)
                .events(true)
                .telemetry(true);
        result.addCountTelemetry("Messages", new int[] {SYNCHRONOUS_TYPE, ASYNCHRONOUS_TYPE}, "ms", true);
        result.customTypeNames(new String[] {"Synchronous message", "Asynchronous message"});
        return result;
    }

    /**
     * A payload is created and timed only when enter returns true.
     */
    private void startTiming(String description) {
        ThreadTimers.ThreadTimer timer = (ThreadTimers.ThreadTimer) timers.get();
        if (timer.enter()) {
            JmsPayloadInfo payloadInfo = new JmsPayloadInfo(contextImpl, description);
            ProbeHandler.fillTimingAndId(contextImpl, payloadInfo);
            timer.start(payloadInfo);
        }
    }

    /**
     * A null pop means nothing was started, so nothing is reported; otherwise a non-null
     * description replaces the stored one, then timing, payload and event are recorded in that
     * order.
     */
    private void finishTiming(String description, int asyncFlag) {
        BasePayloadInfo payloadInfo = timers.pop();
        if (payloadInfo != null) {
            if (description != null) {
                payloadInfo.setDescription(contextImpl, description);
            }
            payloadInfo.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payloadInfo);
            contextImpl.addEvent(contextImpl.createCustomEvent(payloadInfo, asyncFlag, null));
        }
    }

    /**
     * Prefers a non-null script result; script errors are ignored and the destination is used
     * instead. If reading the destination fails, the description is empty, and "invalid message"
     * is used only if another exception escapes.
     */
    private String describeMessage(final Object message) {
        StringBuilder result = new StringBuilder();
        if (message == null) {
            result.append("null message");
        } else {
            try {
                String scriptResult = null;
                if (descriptionScript != null) {
                    try {
                        scriptResult = (String) descriptionScript.evaluate(new Object[] { message });
                    } catch (Throwable t) {
                        // ignore
                    }
                }

                if (scriptResult != null) {
                    result.append(scriptResult);
                } else {
                    try {
                        // setAccessible lets the public getter be invoked even when the message's
                        // class is not public, and doPrivileged runs the reflection with this
                        // code's own permissions.
                        Object destination = AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                            public Object run() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
                                Method getDestination = message.getClass().getMethod("getJMSDestination", CLASSES_NO_PARAMETERS);
                                getDestination.setAccessible(true);
                                return getDestination.invoke(message, OBJECTS_NO_PARAMETERS);
                            }
                        });

                        result.append("Destination: ").append(destination);
                    } catch (Throwable t) {
                        // ignore
                        result.append("");
                    }
                }
            } catch (Exception e) {
                result.append("invalid message");
            }
        }

        return result.toString();
    }

    /**
     * The parent is configured first; the script and switches change only for a JmsConfig,
     * otherwise earlier values stay.
     */
    @Override
    public void setConfiguration(XmlProbeBase config, ProbeCallback callback, boolean initTelemetry) {
        super.setConfiguration(config, callback, initTelemetry);
        if (config instanceof JmsConfig) {
            JmsConfig jmsConfig = (JmsConfig) config;
            descriptionScript = jmsConfig.getDescriptionScript();
            recordSynchronous = jmsConfig.isRecordSynchronous();
            recordAsynchronous = jmsConfig.isRecordAsynchronous();
        }
    }

    private static class JmsPayloadInfo extends BasePayloadInfo {

        public JmsPayloadInfo(ProbeContext2 context, String description) {
            super(context, description);
        }

        @Override
        public int getType() {
            return -2;
        }

    }
}
