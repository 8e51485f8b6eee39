/*
 * Static entry points that pass each profiling request to a matching native method, after first
 * calling Agent.initFromController. Each native-backed method catches UnsatisfiedLinkError and
 * NoClassDefFoundError and prints ERROR_MESSAGE to standard error. When the native library is
 * missing, a call therefore does nothing instead of throwing into the caller. The overloads that
 * take TrackingOptions or a list of probe types apply them to ExecutorProbe and then delegate to
 * the basic start method. Heap dumps and ordinary snapshots run their native call on a separate
 * named thread that the caller joins. Exit snapshots go through one shutdown hook that reuses
 * saveSnapshot.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.intercept.ExecutorProbe;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;

import java.io.File;
import java.util.List;

/**
 * Implementation of the public Controller API.
 */
public class ControllerImpl {

    /**
     * Printed by every catch for UnsatisfiedLinkError or NoClassDefFoundError in this class.
     */
    private static final String ERROR_MESSAGE = "ZendeNo> Native library not found. Ignoring controller call.";
    /**
     * Null until saveSnapshotOnExit first gets a non-null file. Later calls only replace it, so
     * the shutdown hook saves to whichever file was set last.
     */
    private static File shutdownSnapshotFile = null;
    /**
     * Seeded with Boolean.getBoolean, which is true only when the system property
     * zendeno.disableController equals "true", ignoring case. Apart from its getter and setter,
     * nothing in this class reads it.
     */
    private static boolean publicControllerDisabled = Boolean.getBoolean("zendeno.disableController");

    /**
     * Native counterparts of the public start and stop methods. If the native library is not
     * loaded, calling them throws UnsatisfiedLinkError, which their callers catch.
     */
    private static native void startCPURecording0(boolean isResetProbes);

    private static native void stopCPURecording0();

    private static native void startAllocRecording0(boolean isResetProbes);

    private static native void stopAllocRecording0();

    private static native void triggerHeapDump0(boolean fullGC, boolean selectRecorded, boolean fields, boolean retained);

    private static native void triggerThreadDump0();

    /**
     * Takes the status file's contents as bytes from FileContentReader.readBytes, together with
     * the Java-side collector from ProbeHandler.
     */
    private static native void saveSnapshot0(byte[] fileName, Object javaCollector);


    private static native void startThreadProfiling0();

    private static native void stopThreadProfiling0();

    private static native void startVMTelemetryRecording0();

    private static native void stopVMTelemetryRecording0();

    private static native void startCallTracer0(int maximumDepth, boolean isRecordCpuTime, boolean isRecordWallClockTime);

    private static native void stopCallTracer0();

    private static native void startMethodStatsRecording0();

    private static native void stopMethodStatsRecording0();

    private static native void startMonitorRecording0(int samplingFrequency, int maximumSamples);

    private static native void stopMonitorRecording0();

    public static boolean isPublicControllerDisabled() {
        return publicControllerDisabled;
    }

    public static void setPublicControllerDisabled(boolean disabled) {
        publicControllerDisabled = disabled;
    }

    /**
     * When resetProbes is true, probes are reset on the Java side before the native call, and the
     * same flag is also passed to startCPURecording0.
     */
    public static synchronized void startCPURecording(boolean resetProbes) {
        try {
            Agent.initFromController();
            if (resetProbes) {
                ProbeHandler.reset();
            }
            startCPURecording0(resetProbes);
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * The probe types are applied to ExecutorProbe before recording starts. The nested call takes
     * the same class lock again, which a synchronized method may do.
     */
    public static synchronized void startCPURecording(boolean resetProbes, List<Integer> enabledProbeTypes) {
        ExecutorProbe.applyTypes(enabledProbeTypes);
        startCPURecording(resetProbes);
    }

    /**
     * The options reach ExecutorProbe before startCPURecording(boolean) runs, so they are already
     * set when native recording begins.
     */
    public static synchronized void startCPURecording(boolean resetProbes, TrackingOptions options) {
        ExecutorProbe.applyOptions(options);
        startCPURecording(resetProbes);
    }

    /**
     * Agent.initFromController runs even for a stop call, as it does in every native-backed method
     * here.
     */
    public static synchronized void stopCPURecording() {
        try {
            Agent.initFromController();
            stopCPURecording0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Only the options are applied here. Unlike the CPU path, resetData goes straight to the
     * native method, without ProbeHandler.reset.
     */
    public static synchronized void startAllocRecording(boolean resetData, TrackingOptions options) {
        ExecutorProbe.applyOptions(options);
        startAllocRecording(resetData);
    }

    public static synchronized void startAllocRecording(boolean resetData) {
        try {
            Agent.initFromController();
            startAllocRecording0(resetData);
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static synchronized void stopAllocRecording() {
        try {
            Agent.initFromController();
            stopAllocRecording0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static synchronized void addBookmark(String text) {
        // A null color together with dotted false means no style prefix is added, so the bookmark
        // is just the text.
        addBookmark(text, null, false);
    }

    /**
     * A style prefix of the form {#color,style,} goes before the text when a color or a dotted
     * line is asked for. For example, color 0xFF8000 with dotted true gives "{#ff8000,dashed,}"
     * followed by the text.
     */
    public static synchronized void addBookmark(String text, Integer color, boolean dotted) {
        StringBuilder textBuilder = new StringBuilder();
        if (color != null || dotted) {
            textBuilder.append("{#");
            if (color != null) {
                // The mask keeps the low 24 bits and drops any top byte. toHexString does not pad,
                // so 0x0000FF becomes "ff", not "0000ff".
                String cs = Integer.toHexString(color & 0xFFFFFF);
                textBuilder.append(cs);
            } else {
                // With dotted requested but no color, the word none fills the color slot, as in
                // "{#none,dashed,}".
                textBuilder.append("none");
            }
            textBuilder.append(',');
            textBuilder.append(dotted ? "dashed" : "solid");
            textBuilder.append(",}");
        }
        // A null text is skipped, so the bookmark may be only the prefix, or an empty string when
        // there is no prefix either.
        if (text != null) {
            textBuilder.append(text);
        }
        try {
            Agent.initFromController();
            Agent.addBookmark(textBuilder.toString());
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Like the other entry points, this calls initFromController and reports link errors instead
     * of throwing them.
     */
    public static synchronized void triggerThreadDump() {
        try {
            Agent.initFromController();
            triggerThreadDump0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * The native dump runs on a new thread named _zendeno_offline_comm. join makes the caller wait
     * for that thread, so the method returns after the dump finishes.
     */
    public static synchronized void triggerHeapDump(final HeapDumpOptions triggerOptions) {
        try {
            Agent.initFromController();
            Thread communicationThread = new Thread("_zendeno_offline_comm") {
                @Override
                public void run() {
                    // The four HeapDumpOptions flags map, in order, to fullGC, selectRecorded,
                    // fields and retained.
                    triggerHeapDump0(triggerOptions.isFullGc(), triggerOptions.isSelectRecorded(), triggerOptions.isPrimitiveData(), triggerOptions.isCalculateRetainedSizes());
                }
            };
            communicationThread.start();
            communicationThread.join();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void saveSnapshot(File statusFileOrNull) {
        saveSnapshot(statusFileOrNull, false);
    }

    /**
     * A null file makes this a no-op. With asShutdownHook, the native save runs directly on the
     * current thread. Otherwise it runs on a separate thread that the caller joins. In both cases
     * AnalysisFiles.deleteAnalysis is called on the same file after the save.
     */
    public static synchronized void saveSnapshot(final File statusFileOrNull, boolean asShutdownHook) {
        if (statusFileOrNull == null) {
            return;
        }
        try {
            Agent.initFromController();
            if (asShutdownHook) {
                // The file is read with the flag true at the moment of saving, so its contents are
                // taken at save time.
                saveSnapshot0(FileContentReader.readBytes(statusFileOrNull, true), ProbeHandler.getJavaCollector());
                AnalysisFiles.deleteAnalysis(statusFileOrNull);
            } else {
                Thread communicationThread = new Thread("_zendeno_offline_comm") {
                    @Override
                    public void run() {
                        saveSnapshot0(FileContentReader.readBytes(statusFileOrNull, true), ProbeHandler.getJavaCollector());
                        AnalysisFiles.deleteAnalysis(statusFileOrNull);
                    }
                };
                communicationThread.start();
                communicationThread.join();
            }
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method and the ones below it are not synchronized, so they do not take the class lock
     * held by the CPU, allocation, bookmark, dump and snapshot methods.
     */
    public static void startCallTracer(int maximumDepth, boolean recordCpuTime, boolean recordWallclockTime) {
        try {
            Agent.initFromController();
            startCallTracer0(maximumDepth, recordCpuTime, recordWallclockTime);
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void stopCallTracer() {
        try {
            Agent.initFromController();
            stopCallTracer0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startMethodStatsRecording() {
        try {
            Agent.initFromController();
            startMethodStatsRecording0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void stopMethodStatsRecording() {
        try {
            Agent.initFromController();
            stopMethodStatsRecording0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startThreadProfiling() {
        try {
            Agent.initFromController();
            startThreadProfiling0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void stopThreadProfiling() {
        try {
            Agent.initFromController();
            stopThreadProfiling0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startMonitorRecording(int sampleFrequency, int maximumSamples) {
        try {
            Agent.initFromController();
            startMonitorRecording0(sampleFrequency, maximumSamples);
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Defaults to a sampling frequency of 100 and at most 100000 samples.
     */
    public static void startMonitorRecording() {
        startMonitorRecording(100, 100000);
    }

    public static void stopMonitorRecording() {
        try {
            Agent.initFromController();
            stopMonitorRecording0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startVMTelemetryRecording() {
        try {
            Agent.initFromController();
            startVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void stopVMTelemetryRecording() {
        try {
            Agent.initFromController();
            stopVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * The shutdown hook is registered only on the first call that has a non-null file. Later calls
     * just swap shutdownSnapshotFile, so at most one hook is added. The hook calls saveSnapshot
     * with asShutdownHook true, so the save runs on the hook thread itself rather than starting
     * another thread during shutdown.
     */
    public static void saveSnapshotOnExit(File statusFileOrNull) {
        // A null file is ignored and leaves any earlier registration and file unchanged.
        if (statusFileOrNull == null) {
            return;
        }
        if (shutdownSnapshotFile == null) {
            shutdownSnapshotFile = statusFileOrNull;
            Runtime.getRuntime().addShutdownHook(new Thread("_zendeno_offline_comm") {
                @Override
                public void run() {
                    saveSnapshot(shutdownSnapshotFile, true);
                }
            });
        } else {
            shutdownSnapshotFile = statusFileOrNull;
        }
    }

    public static void startProbeRecording(String name, boolean relative) {
        setProbeRecording(name, true, relative);
    }

    /**
     * Stopping always passes isRelative as false.
     */
    public static void stopProbeRecording(String name) {
        setProbeRecording(name, false, false);
    }

    public static void startProbeTracking(String probeType, String[] trackingRootPackages, ProbeObjectType objectType, ProbeValueType valueType) {
        setProbeTracking(probeType, trackingRootPackages, objectType, valueType, true);
    }

    public static void stopProbeTracking(String probeType, String[] trackingRootPackages, ProbeObjectType objectType, ProbeValueType valueType) {
        setProbeTracking(probeType, trackingRootPackages, objectType, valueType, false);
    }

    /**
     * The packages and the object and value types are wrapped in a TrackingInfo and sent to
     * Agent.setProbeTracking with a final argument of true, as setProbeRecording also does. An
     * IllegalArgumentException from that call is reported as this combination being unavailable,
     * naming the value type, the object type and the probe name.
     */
    private static synchronized void setProbeTracking(String name, String[] trackingRootPackages, ProbeObjectType objectType, ProbeValueType valueType, boolean isTrack) {
        try {
            Agent.initFromController();
            Agent.setProbeTracking(name, new TrackingInfo(trackingRootPackages, objectType, valueType), isTrack, true);
        } catch (IllegalArgumentException e) {
            System.err.println("ZendeNo> Tracking " + valueType + " of " + objectType + " for " + name + " is not available");
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static synchronized void setProbeRecording(String name, boolean isRecording, boolean isRelative) {
        try {
            Agent.initFromController();
            Agent.setProbeRecording(name, isRecording, isRelative, true);
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * The trigger switches skip Agent.initFromController and the link-error handling, and go
     * straight to TriggerManager.
     */
    public static void enableTriggerGroup(boolean enabled, String triggerGroupId) {
        TriggerManager.setGroupEnabled(enabled, triggerGroupId);
    }

    public static void enableTriggers(boolean enabled) {
        // Assigns TriggerManager's static globalEnabled field directly rather than going through a
        // method.
        TriggerManager.globalEnabled = enabled;
    }

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ControllerImpl() {
    }

}
