/*
 * Telemetry with one series: the count of loaded classes. buildRows adds a single ProbeSeries for
 * the one descriptor, and each sample batch appends that batch's class counts at its time stamps.
 * The descriptor enum gives the series its label, key, color and index.
 */
package com.zendeno.core.telemetry;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.awt.Color;

/** Loaded classes telemetry. */
public class ClassStatistics extends AbstractTelemetry {
	private enum ClassKind implements SeriesDescriptor {
		CLASSES("Loaded classes", "classes", new Color(0, 0, 255), 0);

		private String label;
		private String key;
		private Color color;
		/**
		 * Index 0, the only series of this telemetry.
		 */
		private Integer index;

		ClassKind(String label, String key, Color color, Integer index) {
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

	public ClassStatistics(ConfigSource axes) {
		super(axes, TelemetryType.CLASS_STATISTICS);
	}

	public SeriesDescriptor getPrimaryItem() {
		return ClassKind.CLASSES;
	}

	public Unit getUnit() {
		return Unit.PLAIN;
	}

	/**
	 * Runs through init, either called directly or the first time rows are needed, after the
	 * entries have been cleared.
	 */
	protected void buildRows() {
		addSeries(new ProbeSeries(this, ClassKind.CLASSES));
	}

	protected void onSample(SampleSeries samples) {
		int[] times = samples.getTimestamps();
		// seriesFor builds the rows first if init has not run. The counts and time stamps both
		// come from the same batch.
		seriesFor(ClassKind.CLASSES).addSamples(samples.getClassCounts(), times);
	}
}
