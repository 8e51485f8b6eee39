/*
 * Defines recorded-object telemetry as two series, objects at index 0 and arrays at index 1,
 * counted in the PLAIN unit with objects as the primary item. buildRows registers a ProbeSeries
 * for each, and onSample appends the batch's object counts and array counts to them through
 * seriesFor.
 */
package com.zendeno.core.telemetry;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.awt.Color;

/** Recorded objects telemetry: live objects and arrays. */
public class ObjectStatistics extends AbstractTelemetry {
	private enum ObjectKind implements SeriesDescriptor {
		/**
		 * Indexes 0 and 1 keep the two series apart within their data series, so a new kind needs
		 * an index of its own.
		 */
		OBJECTS("Objects", "objects", new Color(0, 196, 0), 0),
		ARRAYS("Arrays", "arrays", new Color(255, 0, 0), 1);

		private String label;
		private String key;
		private Color color;
		private Integer index;

		ObjectKind(String label, String key, Color color, Integer index) {
			this.label = label;
			this.key = key;
			this.color = color;
			this.index = index;
		}

		public String toString() {
			return label;
		}

		@Override
		public Color getColor() {
			return color;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public Integer getIndex() {
			return index;
		}
	}

	public ObjectStatistics(ConfigSource axes) {
		super(axes, TelemetryType.OBJECT_STATISTICS);
	}

	public SeriesDescriptor getPrimaryItem() {
		return ObjectKind.OBJECTS;
	}

	public Unit getUnit() {
		return Unit.PLAIN;
	}

	protected void buildRows() {
		addSeries(new ProbeSeries(this, ObjectKind.OBJECTS));
		addSeries(new ProbeSeries(this, ObjectKind.ARRAYS));
	}

	protected void onSample(SampleSeries samples) {
		// Both series take the same timestamp array, since their counts come from one sample
		// batch.
		int[] times = samples.getTimestamps();
		seriesFor(ObjectKind.OBJECTS).addSamples(samples.getObjectCounts(), times);
		seriesFor(ObjectKind.ARRAYS).addSamples(samples.getArrayCounts(), times);
	}
}
