package com.zendeno.core.telemetry;

import com.zendeno.core.comm.listener.TelemetryBuilder;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.DataSeries;
import com.zendeno.core.series.ProbeSeries;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of all telemetries: a DataSeries whose series are built by buildRows. Subclasses whose rows
 * depend on their own fields call init once those are set; otherwise the rows are built the first
 * time they are needed.
 */
public abstract class AbstractTelemetry extends DataSeries {
	/**
	 * Set only by the constructor; getTelemetryType returns it without building rows.
	 */
	private final TelemetryType type;
	/**
	 * False until init runs. seriesFor, fill, read and write call ensureRows first, so rows are
	 * built once, on first use, unless init was called earlier.
	 */
	private boolean built;

	protected AbstractTelemetry(ConfigSource source, TelemetryType type) {
		super(source);
		this.type = type;
	}

	public TelemetryType getTelemetryType() {
		return type;
	}

	public void init() {
		// Clearing first makes a second init rebuild the series instead of adding them twice; the
		// old series and their samples are dropped.
		clearEntries();
		buildRows();
		built = true;
	}

	protected abstract void buildRows();

	public abstract SeriesDescriptor getPrimaryItem();

	protected abstract void onSample(SampleSeries samples);

	protected void addSeries(ProbeSeries series) {
		addEntry(series);
	}

	/**
	 * The total is a series like the others; subclasses find it again by its descriptor.
	 */
	protected void addTotal(ProbeSeries series) {
		addEntry(series);
	}

	public ProbeSeries seriesFor(SeriesDescriptor key) {
		ensureRows();
		return getEntry(key);
	}

	protected boolean supportsCount() {
		return true;
	}

	public boolean isStacked() {
		return false;
	}

	public boolean isGrouped() {
		return true;
	}

	/**
	 * Hands the samples of the builder to this telemetry and tells the listeners.
	 */
	public void fill(TelemetryBuilder builder) {
		// Rows must exist before onSample, which looks series up by descriptor.
		ensureRows();
		onSample(builder.getSamples());
		// Listeners are told only after every series has taken the new samples.
		notifyListeners();
	}

	@Override
	public boolean read(DataInput in, int format) throws IOException {
		ensureRows();
		return super.read(in, format);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		ensureRows();
		super.write(out);
	}

	public boolean readFrom(DataInput in, int version) throws IOException {
		return read(in, version);
	}

	public void writeTo(DataOutput out) throws IOException {
		write(out);
	}

	private void ensureRows() {
		if (!built) {
			init();
		}
	}
}
