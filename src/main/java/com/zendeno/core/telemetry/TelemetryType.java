/*
 * Names each kind of telemetry graph with a display title, a probe key and the class that
 * implements it, and creates instances reflectively from that class. create looks up a public
 * constructor taking a ConfigSource, so every listed class needs one, and any lookup or
 * construction failure is rethrown wrapped in a RuntimeException. The three probe kinds share
 * ProbeTracking as their class.
 */
package com.zendeno.core.telemetry;

import com.zendeno.core.series.ConfigSource;

import java.lang.reflect.Constructor;

public enum TelemetryType {
	HEAP_STATISTICS("Memory", HeapStatistics.class, "TelemetryHeap"),

	OBJECT_STATISTICS("Recorded Objects", ObjectStatistics.class, "TelemetryObjects"),

	RECORDED_THROUGHPUT("Recorded Throughput", RecordedThroughput.class, "TelemetryThroughput"),

	CLASS_STATISTICS("Classes", ClassStatistics.class, "TelemetryClasses"),

	THREAD_STATISTICS("Threads", ThreadStatistics.class, "TelemetryThreads"),

	GC_STATISTICS("GC Activity", GcStatistics.class, "TelemetryGC"),

	CPU_LOAD("CPU Load", CpuLoad.class, "TelemetryCPU"),

	CLASS_TRACKER("Class Tracker", ProbeTracking.class, "ClassTracker"),

	PROBE_TRACKER("Probe Tracker", ProbeTracking.class, "ProbeTracker"),

	PROBE_TELEMETRY("Probe Telemetry", ProbeTracking.class, "ProbeTelemetry");

	private String title;
	private Class<? extends AbstractTelemetry> implClass;
	private String probeKey;

	/**
	 * Returns the seven standard graphs, leaving out the three probe kinds; a new array is made on
	 * each call.
	 */
	public static TelemetryType[] defaults() {
		return new TelemetryType[] { HEAP_STATISTICS, OBJECT_STATISTICS, RECORDED_THROUGHPUT, CLASS_STATISTICS, THREAD_STATISTICS,
				GC_STATISTICS, CPU_LOAD };
	}

	TelemetryType(String title, Class<? extends AbstractTelemetry> implClass, String probeKey) {
		this.title = title;
		this.implClass = implClass;
		this.probeKey = probeKey;
	}

	public String getTitle() {
		return title;
	}

	public String getProbeKey() {
		return probeKey;
	}

	/**
	 * Every type is accepted for any recording version.
	 */
	public boolean isSupported(int version) {
		return true;
	}

	public AbstractTelemetry create(ConfigSource axes) {
		try {
			Constructor<? extends AbstractTelemetry> constructor = implClass.getConstructor(ConfigSource.class);
			AbstractTelemetry telemetry = constructor.newInstance(axes);
			return telemetry;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String toString() {
		return title;
	}
}
