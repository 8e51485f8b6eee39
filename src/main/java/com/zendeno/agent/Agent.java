package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

/**
 * The agent's hub. The host, the native library that loads the agent into a JVM, calls start once
 * it has loaded the agent; the Java side asks it for the configuration and reaches the host through
 * its native methods.
 */
public class Agent {

    /**
     * Set by start; getConfig answers 0 until then, so TriggerManager waits for the start.
     */
    private static volatile String configFile;
    /**
     * Written only by start and read without a lock by getConfig and getScriptDir, hence volatile.
     */
    private static volatile int sessionId;
    private static volatile String scriptDir;

    /**
     * Called by the host after it has loaded the agent. Registers the probes, reads the session with
     * the given id from the configuration file (triggers first, then the probe settings), opens the
     * interception hooks and starts the sampling thread. A null script directory loads scripts
     * through the class loader of the code they run for.
     */
    public static synchronized void start(String configFile, int sessionId, String scriptDir) {
        Agent.scriptDir = scriptDir;
        Agent.sessionId = sessionId;
        // Written last. getConfig tests only configFile, and this volatile write makes the session
        // id and script directory set above visible to any thread that sees it non-null.
        Agent.configFile = configFile;
        ProbeRegistry.initialize();
        XMLElement sessionElement = TriggerManager.initialize();
        // Without a session element the probe settings stay as they are, but recording and
        // sampling are still switched on.
        if (sessionElement != null) {
            ProbeHandler.updateProbeConfig(sessionElement, false);
        }
        // Recording is turned on only after the configuration has been applied.
        ProbeCallee.setProbeRecording(true);
        InterceptionCallee.setInterceptionRecording(true);
        new Sampler("_zendeno_sampler", false).start();
    }

    /**
     * Returns the session id, or 0 before start. buffer[0] receives the configuration file name as
     * bytes, buffer[1] the embedded XML, which is null here: the configuration always comes from the
     * file.
     */
    public static int getConfig(Object[] buffer) {
        // Read once, so the null test and the bytes come from the same value.
        String file = configFile;
        if (file == null) {
            return 0;
        }
        // Encoded with the platform default charset. The buffer needs room for at least two
        // elements.
        buffer[0] = file.getBytes();
        buffer[1] = null;
        return sessionId;
    }

    public static String getScriptDir() {
        return scriptDir;
    }

    /**
     * Switches recording of the named probe; with events, single events are kept as well. A change
     * from the controller is reported to the front end with the next flags, one from the front end
     * is not. Unknown names are ignored.
     */
    public static void setProbeRecording(String name, boolean recording, boolean events, boolean fromController) {
        ProbeContext2 context = ProbeHandler.getJavaCollector().getProbeContext(name);
        if (context != null) {
            context.getCollector().setRecording2(recording, events, fromController, null);
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown probe and for a tracking the probe does not
     * offer.
     */
    public static void setProbeTracking(String name, TrackingInfo trackingInfo, boolean active, boolean fromController) {
        ProbeContext2 context = ProbeHandler.getJavaCollector().getProbeContext(name);
        // Unlike setProbeRecording, an unknown name is an error here rather than ignored.
        if (context == null) {
            throw new IllegalArgumentException("no probe " + name);
        }
        context.getCollector().setTracking(trackingInfo, active, fromController);
    }

    /**
     * Lets the host finish its own initialisation when the controller API is used first.
     */
    public static native void initFromController();

    public static native void addBookmark(String text);

    public static native void registerMBean();

    /**
     * The host's clock in microseconds, the same clock as the payload time stamps.
     */
    public static native long getCounter();

    public static native boolean isJvmti11();

    public static native long getInstanceId();

    public static native boolean isCpuRecording();

    /**
     * The heap tag of the object, 0 when it has none.
     */
    public static native long getTag(Object object);

    public static native boolean hasHeapDump();

    public static native void retransform(Class clazz);

    public static native void enterExceptionalMethod();

    public static native void registerThreadStart(Object thread);

    public static native void setOverrideThreadStatus(int status);

    public static native void resetOverrideThreadStatus();

    public static native void setThreadName(Thread thread, String name);

    public static native void setClassProbeRecording(boolean recording);

    /**
     * Has the host connect to a front end listening on the given local port.
     */
    public static native void startOfflineListener(int port);
}
