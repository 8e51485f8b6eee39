/*
 * Holds a caller-given label, colour and index for series with no fixed kind; the label also
 * serves as the key, so items with equal labels share a key.
 */
package com.zendeno.core.telemetry;

import java.awt.Color;

/** A series descriptor with a free label, used for columns and totals. */
public class LabelledItem implements SeriesDescriptor {
	private String label;
	private Color color;
	private Integer index;

	public LabelledItem(String label, Color color, int index) {
		this.label = label;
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
		return label;
	}

	@Override
	public Integer getIndex() {
		return index;
	}
}
