package com.zendeno.core.comm.listener;

import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;

/**
 * Carries one TELEMETRY_DATA answer of a session to every telemetry of its snapshot, each taking
 * its own arrays.
 */
public class TelemetryBuilder {
	private final ConfigSource source;
	private final SampleSeries samples;

	public TelemetryBuilder(ConfigSource source, SampleSeries samples) {
		this.source = source;
		this.samples = samples;
	}

	/**
	 * Returns the held series itself, not a copy.
	 */
	public SampleSeries getSamples() {
		return samples;
	}
}
