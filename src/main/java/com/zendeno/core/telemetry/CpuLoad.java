/*
 * CPU load telemetry in percent, with one series. buildRows adds a single ProbeSeries, and each
 * sample batch appends that batch's CPU times at its time stamps. The descriptor enum supplies the
 * label, key, color and index.
 */
package com.zendeno.core.telemetry;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.awt.Color;

/** CPU load telemetry. */
public class CpuLoad extends AbstractTelemetry {
	private enum CpuKind implements SeriesDescriptor {
		LOAD("CPU load", "cpu", new Color(0, 196, 0), 0);

		private String label;
		private String key;
		private Color color;
		/**
		 * Index 0, the only series here.
		 */
		private Integer index;

		CpuKind(String label, String key, Color color, Integer index) {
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

	public CpuLoad(ConfigSource axes) {
		super(axes, TelemetryType.CPU_LOAD);
	}

	public SeriesDescriptor getPrimaryItem() {
		return CpuKind.LOAD;
	}

	public Unit getUnit() {
		return Unit.PERCENT;
	}

	/**
	 * Called through init, which clears earlier entries first, so the series is never added twice.
	 */
	protected void buildRows() {
		addSeries(new ProbeSeries(this, CpuKind.LOAD));
	}

	protected void onSample(SampleSeries samples) {
		int[] times = samples.getTimestamps();
		// seriesFor builds the rows first if needed. The CPU times and time stamps both come from
		// the same batch.
		seriesFor(CpuKind.LOAD).addSamples(samples.getCpuTimes(), times);
	}
}
