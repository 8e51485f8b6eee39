/*
 * Defines a probe-tracker telemetry whose rows are one series per caller-supplied column name plus
 * a Total series, with a unit chosen from the probe value type. The full constructor stores the
 * columns and value type before calling init(), while the single-argument constructor leaves them
 * unset for readFrom to fill when a saved recording is loaded. writeTo and readFrom use the same
 * field order: value type, column count, column names, then the NamedTracker fields.
 */
package com.zendeno.core.telemetry;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.series.ColorPalette;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Telemetry that tracks control objects. */
public class ControlObjects extends NamedTracker {
	private String[] columnNames;
	private ProbeValueType valueType;

	/** Used by reflection to read from a saved recording. */
	public ControlObjects(ConfigSource axes) {
		super(axes);
	}

	public TrackerType getType() {
		return TrackerType.CONTROL_OBJECTS;
	}

	public ControlObjects(ConfigSource axes, String name, String[] columnNames, ProbeValueType valueType) {
		super(axes, name);
		this.columnNames = columnNames;
		this.valueType = valueType;
		init();
	}

	public SeriesDescriptor getPrimaryItem() {
		return ((ProbeSeries) getEntries().get(0)).getKey();
	}

	/**
	 * Column i gets palette color i and index i, and the Total row takes the next slot, so three
	 * columns give indices 0 to 2 and Total index 3.
	 */
	protected void buildRows() {
		for (int i = 0; i < columnNames.length; i++) {
			String columnName = columnNames[i];

			SeriesDescriptor desc = new LabelledItem(columnName, ColorPalette.getColor(i), i);

			ProbeSeries line = new ProbeSeries(this, desc);
			addSeries(line);
		}

		SeriesDescriptor totalDesc = new LabelledItem("Total", ColorPalette.getColor(columnNames.length), columnNames.length);
		addTotal(new ProbeSeries(this, totalDesc));
	}

	public Unit getUnit() {
		// A null value type, or any type other than these two, falls through to PLAIN.
		if (valueType == ProbeValueType.TIMES) {
			return Unit.MICROSECONDS;
		} else if (valueType == ProbeValueType.THROUGHPUT) {
			return Unit.BYTES;
		} else {
			return Unit.PLAIN;
		}
	}

	public void writeTo(DataOutput out) throws IOException {
		out.writeInt(TrackingInfo.getValueTypeIntValue(valueType));
		out.writeInt(columnNames.length);
		for (String columnName : columnNames) {
			out.writeUTF(columnName);
		}
		super.writeTo(out);
	}

	public boolean readFrom(DataInput in, int version) throws IOException {
		valueType = TrackingInfo.getValueTypeFromIntValue(in.readInt());
		int columnCount = in.readInt();
		columnNames = new String[columnCount];
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = in.readUTF();
		}
		return super.readFrom(in, version);
	}
}
