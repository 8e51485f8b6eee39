/*
 * Records each start of an external process as a timed payload and as a custom event. The enter
 * handler takes the timer from timers and, when recording and given a ProcessBuilder, builds a
 * payload whose description is the joined command line and starts it on that timer. The exit
 * handler pops it, ends its timing and adds it both as a payload and as an event of START_TYPE.
 * The failure handler pops it and drops it, so each enter must be followed by an exit or a failure
 * on the same timers.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.errors.ThreadTimers;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.List;

/**
 * Times the start of external processes (ProcessBuilder.start, which Runtime.exec also goes
 * through); the payload is the command line.
 */
public class ProcessProbe extends AbstractInterceptorProbe {

    private static final String PROCESS_BUILDER_CLASS = "java/lang/ProcessBuilder";

    public static final int START_TYPE = 0;

    private ThreadTimers timers = new ThreadTimers();

    public InterceptionMethod[] getInterceptionMethods() {
        // Only the no-argument start() that returns a Process is intercepted.
        return new InterceptionMethod[] {
                new InterceptionDefinition(PROCESS_BUILDER_CLASS, "start", "()Ljava/lang/Process;", 8224).setOwner("start")
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl result = (MetaDataImpl) ProbeMetaData.create("Processes")
                .payload(true)
                .events(true)
                .telemetry(true);
        // The single custom type name sits at index 0, which matches START_TYPE, the type that
        // onStartExit gives its events and that the count telemetry below is built over.
        result.customTypeNames(new String[] {"Process start"});
        result.addCountTelemetry("Started Processes", new int[] {START_TYPE}, "sp", true);
        return result;
    }

    /**
     * The timer is entered even when not recording, so the exit always pops a matching frame.
     */
    public void onStartEnter(Class callingClass, Object processBuilder) {
        ThreadTimers.ThreadTimer timer = timers.get();
        // timer.enter() comes first in the condition, so it runs on every call whether or not
        // recording is on; the instanceof test guards the cast on the next line.
        if (timer.enter() && contextImpl.isRecording() && processBuilder instanceof ProcessBuilder) {
            ProcessPayloadInfo payloadInfo = new ProcessPayloadInfo(contextImpl, describeCommand(((ProcessBuilder) processBuilder).command()));
            // Timing is filled here at the start, so calculateTime at exit can measure the time up
            // to that point.
            ProbeHandler.fillTimingAndId(contextImpl, payloadInfo);
            timer.start(payloadInfo);
        }
    }

    public void onStartExit(Object process, Class callingClass) {
        BasePayloadInfo payloadInfo = timers.pop();
        // A null pop means no payload was started on enter, for example because recording was off,
        // so nothing is recorded.
        if (payloadInfo != null) {
            // This runs before the payload is added and turned into an event, so both carry the
            // elapsed times.
            payloadInfo.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payloadInfo);
            contextImpl.addEvent(contextImpl.createCustomEvent(payloadInfo, START_TYPE, null));
        }
    }

    /**
     * A process that could not be started is not recorded.
     */
    public void onStartFailure(Throwable t, Class callingClass) {
        timers.pop();
    }

    /**
     * Joins the parts with single spaces, so [ls, -l] gives "ls -l"; an empty command gives an
     * empty string.
     */
    private static String describeCommand(List<String> command) {
        StringBuilder result = new StringBuilder();
        for (String part : command) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(part);
        }
        return result.toString();
    }

    private static class ProcessPayloadInfo extends BasePayloadInfo {

        public ProcessPayloadInfo(ProbeContext2 context, String description) {
            super(context, description);
        }

        @Override
        public int getType() {
            return -12;
        }
    }
}
