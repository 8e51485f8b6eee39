package com.zendeno.core.telemetry;

import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A class or probe tracker kept as a marker of a snapshot. The NamedTracker it holds has the
 * series; it is stored behind its TrackerType ordinal so that the right kind is read back.
 */
public class ProbeTracking extends AbstractTelemetry {
	/**
	 * Null until readFrom sets it; getPrimaryItem and onSample need it set.
	 */
	private NamedTracker tracker;

	/** Used by reflection to read from a saved recording. */
	public ProbeTracking(ConfigSource config) {
		super(config, TelemetryType.PROBE_TRACKER);
	}

	public NamedTracker getTracker() {
		return tracker;
	}

	public SeriesDescriptor getPrimaryItem() {
		return tracker.getPrimaryItem();
	}

	protected void buildRows() {
		// the series belong to the tracker
	}

	protected void onSample(SampleSeries samples) {
		tracker.onSample(samples);
	}

	public boolean readFrom(DataInput in, int version) throws IOException {
		// Reads the TrackerType ordinal first, matching writeTo, which writes the type before the
		// tracker data.
		tracker = TrackerType.read(in, getSource());
		return tracker.readFrom(in, version);
	}

	/**
	 * Unlike the base class, this skips ensureRows, since this class has no rows of its own.
	 */
	public void writeTo(DataOutput out) throws IOException {
		tracker.getType().writeTo(out);
		tracker.writeTo(out);
	}
}
