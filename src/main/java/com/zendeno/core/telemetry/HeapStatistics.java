/*
 * Defines heap telemetry as a single series, the used heap, with key "used", index 0 and a blue
 * colour, reported in the BYTES unit and serving as the primary item. buildRows registers one
 * ProbeSeries for that descriptor, and onSample looks the same descriptor up again through
 * seriesFor to append each batch of heap sizes against that batch's timestamps.
 */
package com.zendeno.core.telemetry;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.awt.Color;

/** Heap telemetry: the used heap size in kB. */
public class HeapStatistics extends AbstractTelemetry {
	private enum HeapKind implements SeriesDescriptor {
		USED("Used heap", "used", new Color(0, 0, 255), 0);

		private String label;
		private String key;
		private Color color;
		private Integer index;

		HeapKind(String label, String key, Color color, Integer index) {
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

	public HeapStatistics(ConfigSource axes) {
		super(axes, TelemetryType.HEAP_STATISTICS);
	}

	public SeriesDescriptor getPrimaryItem() {
		return HeapKind.USED;
	}

	public Unit getUnit() {
		return Unit.BYTES;
	}

	protected void buildRows() {
		addSeries(new ProbeSeries(this, HeapKind.USED));
	}

	protected void onSample(SampleSeries samples) {
		// The timestamps are read once and passed alongside the heap sizes of the same batch.
		int[] times = samples.getTimestamps();
		seriesFor(HeapKind.USED).addSamples(samples.getHeapSizes(), times);
	}
}
