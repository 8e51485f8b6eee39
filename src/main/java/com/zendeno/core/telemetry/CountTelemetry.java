/*
 * Single-series counting probe tracker that acts as its own series descriptor, so the one series
 * built in buildRows is keyed by this object with a fixed green color, the label "Count", the key
 * "count" and index 0.
 */
package com.zendeno.core.telemetry;

import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.awt.Color;

public class CountTelemetry extends NamedTracker implements SeriesDescriptor {
	private static Color color = new Color(0, 255, 0);
	private static final Integer index = 0;

	/** Used by reflection to read from a saved recording. */
	public CountTelemetry(ConfigSource config) {
		super(config);
	}

	public CountTelemetry(ConfigSource config, String name) {
		super(config, name);
		init();
	}

	public TrackerType getType() {
		return TrackerType.COUNT;
	}

	public SeriesDescriptor getPrimaryItem() {
		return this;
	}

	/**
	 * Passing this as both owner and descriptor makes the tracker the key of its only series,
	 * which matches what getPrimaryItem returns.
	 */
	protected void buildRows() {
		addSeries(new ProbeSeries(this, this));
	}

	public Color getColor() {
		return color;
	}

	public String getLabel() {
		return "Count";
	}

	public String getKey() {
		return "count";
	}

	public Integer getIndex() {
		return index;
	}
}
