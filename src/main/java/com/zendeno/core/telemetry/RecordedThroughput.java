/*
 * Recorded-objects throughput telemetry with two series, objects freed and created per second,
 * keyed by the ThroughputKind descriptors. It is built only through the ConfigSource constructor
 * and filled in onSample from two count arrays of each SampleSeries, which share the sample
 * timestamps.
 */
package com.zendeno.core.telemetry;

import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.awt.Color;

public class RecordedThroughput extends AbstractTelemetry {
	/**
	 * FREED has index 0 and is the primary item; CREATED has index 1.
	 */
	private enum ThroughputKind implements SeriesDescriptor {
		FREED("Recorded objects freed / second", "freed", new Color(0, 255, 0), 0),
		CREATED("Recorded objects created / second", "created", new Color(0, 0, 255), 1);

		private String label;
		private String key;
		private Color color;
		private Integer index;

		ThroughputKind(String label, String key, Color color, Integer index) {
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

	public RecordedThroughput(ConfigSource axes) {
		super(axes, TelemetryType.RECORDED_THROUGHPUT);
	}

	public SeriesDescriptor getPrimaryItem() {
		return ThroughputKind.FREED;
	}

	protected void buildRows() {
		addSeries(new ProbeSeries(this, ThroughputKind.FREED));
		addSeries(new ProbeSeries(this, ThroughputKind.CREATED));
	}

	/**
	 * Both series receive the same timestamp array, one value per timestamp.
	 */
	protected void onSample(SampleSeries samples) {
		int[] times = samples.getTimestamps();

		int[] created = samples.getLockCounts();
		int[] freed = samples.getWaitCounts();

		seriesFor(ThroughputKind.FREED).addSamples(created, times);
		ProbeSeries seriesFor = seriesFor(ThroughputKind.CREATED);
		// Only the CREATED lookup is guarded; if it returns null, those samples are dropped.
		if (seriesFor != null) {
			seriesFor.addSamples(freed, times);
		}
	}
}
