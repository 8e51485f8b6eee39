package com.zendeno.core.telemetry;

import java.awt.Color;

/**
 * Describes one series of a telemetry: its colour, label, key and index. The index is the key of
 * the series within its DataSeries.
 */
public interface SeriesDescriptor {

	Color getColor();

	String getLabel();

	String getKey();

	/**
	 * A boxed Integer; compare two indexes with equals, not ==.
	 */
	Integer getIndex();
}
