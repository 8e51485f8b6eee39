package com.zendeno.core.telemetry;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.awt.Color;

/** GC activity telemetry. The activity comes in the first array of the samples, the one named for thread counts; the thread counts come in the arrays named for GC and bytes (see ThreadStatistics). */
public class GcStatistics extends AbstractTelemetry {
	/**
	 * One series at index 0, the primary item of this telemetry.
	 */
	private enum GcKind implements SeriesDescriptor {
		ACTIVITY("GC activity", "gc", new Color(255, 0, 0), 0);

		private String label;
		private String key;
		private Color color;
		private Integer index;

		GcKind(String label, String key, Color color, Integer index) {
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

	public GcStatistics(ConfigSource axes) {
		super(axes, TelemetryType.GC_STATISTICS);
	}

	public SeriesDescriptor getPrimaryItem() {
		return GcKind.ACTIVITY;
	}

	public Unit getUnit() {
		return Unit.PERCENT;
	}

	protected void buildRows() {
		addSeries(new ProbeSeries(this, GcKind.ACTIVITY));
	}

	protected void onSample(SampleSeries samples) {
		int[] times = samples.getTimestamps();
		// getThreadCounts is read on purpose. As the class comment says, that array carries GC
		// activity here, so switching to the getter named for GC would chart thread counts
		// instead.
		seriesFor(GcKind.ACTIVITY).addSamples(samples.getThreadCounts(), times);
	}
}
