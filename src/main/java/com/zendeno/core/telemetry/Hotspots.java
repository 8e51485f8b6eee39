/*
 * Hotspot probe tracker whose rows are four thread-state time series plus a Total, all measured in
 * microseconds. HotspotState supplies each row's descriptor, taking the label and key of the first
 * four states from SequenceSource and giving TOTAL its own. Rows are built only once the tracker
 * has a name, so an instance made by the reflective constructor gets no rows while its name is
 * still null.
 */
package com.zendeno.core.telemetry;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.heap.ColorScheme;
import com.zendeno.core.recording.SequenceSource;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.awt.Color;

/** The telemetry that is responsible for a single Hotspot graph. */
public class Hotspots extends NamedTracker {
	/**
	 * Indices run 0 to 4 in declaration order, RUNNABLE first and TOTAL last.
	 */
	public enum HotspotState implements SeriesDescriptor {
		RUNNABLE(SequenceSource.RUNNING, ColorScheme.GREEN, 0),

		WAITING(SequenceSource.SLEEPING, ColorScheme.ORANGE, 1),

		BLOCKED(SequenceSource.BLOCKING, ColorScheme.RED, 2),

		NET_IO(SequenceSource.NET_IO, ColorScheme.CYAN, 3),

		TOTAL("Total time", "total", new Color(255, 0, 255), 4);

		private String label;
		private String key;
		private Color color;
		private Integer index;

		HotspotState(String label, String key, Color color, Integer index) {
			this.label = label;
			this.key = key;
			this.color = color;
			this.index = index;
		}

		HotspotState(SequenceSource sequenceSource, Color color, Integer index) {
			this(sequenceSource.getLabel(), sequenceSource.getKey(), color, index);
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

	/** Used by reflection to read from a saved recording. */
	public Hotspots(ConfigSource config) {
		super(config);
	}

	public Hotspots(ConfigSource config, String name) {
		super(config, name);
		init();
	}

	public TrackerType getType() {
		return TrackerType.HOTSPOTS;
	}

	public SeriesDescriptor getPrimaryItem() {
		return HotspotState.RUNNABLE;
	}

	public Unit getUnit() {
		return Unit.MICROSECONDS;
	}

	/**
	 * Looks up the series registered under TOTAL, which buildRows adds through addTotal rather
	 * than addSeries.
	 */
	public ProbeSeries getTotalItem() {
		return seriesFor(HotspotState.TOTAL);
	}

	protected void buildRows() {
		// The reflective constructor leaves the name null, so this guard skips row creation in
		// that case.
		if (getName() != null) {
			addTotal(new ProbeSeries(this, HotspotState.TOTAL));
			addSeries(new ProbeSeries(this, HotspotState.RUNNABLE));
			addSeries(new ProbeSeries(this, HotspotState.WAITING));
			addSeries(new ProbeSeries(this, HotspotState.BLOCKED));
			addSeries(new ProbeSeries(this, HotspotState.NET_IO));
		}
	}
}
