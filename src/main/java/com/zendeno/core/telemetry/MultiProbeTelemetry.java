/*
 * Probe telemetry that plots several probes in one graph, one series per probe in list order plus
 * an optional Total. Unit and scale factor come from the first probe, so the probe list must not
 * be empty when they are asked for. The static read builds an empty instance through the private
 * constructor, then readFrom restores the flag and probes and calls init() before the base class
 * reads its own state.
 */
package com.zendeno.core.telemetry;

import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ColorPalette;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultiProbeTelemetry extends AbstractTelemetry {
	private List<ProbeTelemetry> probes;
	private boolean showTotal;

	public static MultiProbeTelemetry read(DataInput in, int version, ConfigSource axes) throws IOException {
		MultiProbeTelemetry t = new MultiProbeTelemetry(axes);
		t.readFrom(in, version);
		return t;
	}

	public MultiProbeTelemetry(List<ProbeTelemetry> probes, boolean showTotal, ConfigSource axes) {
		super(axes, TelemetryType.PROBE_TELEMETRY);

		this.probes = probes;
		this.showTotal = showTotal;
		init();
	}

	public List<ProbeTelemetry> getProbes() {
		return probes;
	}

	private MultiProbeTelemetry(ConfigSource axes) {
		super(axes, TelemetryType.PROBE_TELEMETRY);
	}

	public boolean getShowTotal() {
		return showTotal;
	}

	@Override
	protected boolean supportsCount() {
		return false;
	}

	public SeriesDescriptor getPrimaryItem() {
		return ((ProbeSeries) getEntries().get(0)).getKey();
	}

	protected void buildRows() {
		int c = probes.size();

		for (int i = 0; i < c; i++) {
			ProbeTelemetry probeTelemetry = probes.get(i);
			SeriesDescriptor desc = new ProbeItem(probeTelemetry, i);

			ProbeSeries line = new ProbeSeries(this, desc);
			addSeries(line);
		}

		// A Total appears only with at least two probes and showTotal set; three probes give
		// series indices 0 to 2 and a Total with index 3 and palette color 3.
		if (c > 1 && showTotal) {
			SeriesDescriptor totalDesc = new LabelledItem("Total", ColorPalette.getColor(c), c);
			addTotal(new ProbeSeries(this, totalDesc));
		}
	}

	public Unit getUnit() {
		return probes.get(0).getUnit();
	}

	@Override
	public float getScaleFactor() {
		return probes.get(0).getFactor();
	}

	protected void onSample(SampleSeries samples) {
		// no sampling
	}

	public void writeTo(DataOutput out) throws IOException {
		// Field order here must match readFrom: flag, probe count, each probe, then the base class
		// state.
		out.writeBoolean(showTotal); // version 35

		out.writeInt(probes.size());
		for (ProbeTelemetry probeTelemetry : probes) {
			probeTelemetry.write(out);
		}

		super.writeTo(out);
	}

	public boolean readFrom(DataInput in, int version) throws IOException {
		// Recordings older than version 35 carry no flag, so showTotal keeps its default of false.
		if (version >= 35) {
			showTotal = in.readBoolean();
		}

		probes = new ArrayList<>();

		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			ProbeTelemetry probeTelemetry = ProbeTelemetry.read(in, version);
			probes.add(probeTelemetry);
		}

		init();

		return super.readFrom(in, version);
	}
}
