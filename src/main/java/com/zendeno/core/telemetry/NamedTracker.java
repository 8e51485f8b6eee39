/*
 * Base for probe trackers identified by a name, all registered as PROBE_TRACKER telemetry and
 * never sampled. The name is written before the base class state and read back in the same order,
 * so both methods must stay in step.
 */
package com.zendeno.core.telemetry;

import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Base class for all the telemetry that tracks named probes. */
public abstract class NamedTracker extends AbstractTelemetry {
	private String name;

	/** Used by reflection to read from a saved recording. */
	public NamedTracker(ConfigSource config) {
		super(config, TelemetryType.PROBE_TRACKER);
	}

	public NamedTracker(ConfigSource config, String name) {
		super(config, TelemetryType.PROBE_TRACKER);
		this.name = name;
	}

	public abstract TrackerType getType();

	protected void onSample(SampleSeries samples) {
		// no sampling
	}

	protected String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	@Override
	protected boolean supportsCount() {
		return false;
	}

	public boolean readFrom(DataInput in, int version) throws IOException {
		// A null input reads nothing and reports false, leaving the name unset.
		if (in == null) {
			return false;
		}
		name = in.readUTF();
		return super.readFrom(in, version);
	}

	public void writeTo(DataOutput out) throws IOException {
		out.writeUTF(name);
		super.writeTo(out);
	}
}
