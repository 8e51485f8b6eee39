/*
 * Describes the series of one probe telemetry: the label and toString come from the telemetry's
 * name, the key from its id, and the colour from the shared palette at the item's index.
 */
package com.zendeno.core.telemetry;

import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.core.series.ColorPalette;

import java.awt.Color;

/** The series descriptor of one probe telemetry; the i-th probe takes the i-th palette colour. */
public class ProbeItem implements SeriesDescriptor {
	private ProbeTelemetry telemetry;
	private Integer index;

	public ProbeItem(ProbeTelemetry telemetry, int index) {
		this.telemetry = telemetry;
		this.index = index;
	}

	public ProbeTelemetry getTelemetry() {
		return telemetry;
	}

	public String toString() {
		return telemetry.getName();
	}

	@Override
	public Color getColor() {
		// The colour is looked up on each call rather than stored.
		return ColorPalette.getColor(index);
	}

	@Override
	public String getLabel() {
		return telemetry.getName();
	}

	@Override
	public String getKey() {
		return telemetry.getId();
	}

	@Override
	public Integer getIndex() {
		return index;
	}
}
