/*
 * Thread-count telemetry drawn as a stacked, ungrouped graph of four thread-state series with a
 * Total. onSample reads four per-sample count arrays from each SampleSeries, sums them into the
 * Total and hands each one to a state series, all on the same timestamps.
 */
package com.zendeno.core.telemetry;

import com.zendeno.core.heap.ColorScheme;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeSeries;

import java.awt.Color;

public class ThreadStatistics extends AbstractTelemetry {
	/**
	 * Indices run 1 to 5 and do not follow declaration order: WAITING, declared last, has index 3.
	 */
	private enum ThreadState implements SeriesDescriptor {
		TOTAL("Total number of threads", "total", Color.BLACK, 1),

		RUNNABLE("Runnable threads", "runnable", ColorScheme.GREEN, 2),

		BLOCKED("Blocked threads", "waiting", ColorScheme.RED, 4),

		NETIO("Threads in Net I/O", "netio", ColorScheme.CYAN, 5),

		WAITING("Waiting threads", "waiting", ColorScheme.ORANGE, 3);

		private String label;
		private String key;
		private Color color;
		private Integer index;

		ThreadState(String label, String key, Color color, Integer index) {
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

	public ThreadStatistics(ConfigSource axes) {
		super(axes, TelemetryType.THREAD_STATISTICS);
	}

	public SeriesDescriptor getPrimaryItem() {
		return ThreadState.TOTAL;
	}

	public boolean isStacked() {
		return true;
	}

	public boolean isGrouped() {
		return false;
	}

	protected void buildRows() {
		addTotal(new ProbeSeries(this, ThreadState.TOTAL));

		addSeries(new ProbeSeries(this, ThreadState.RUNNABLE));
		addSeries(new ProbeSeries(this, ThreadState.BLOCKED).setThreshold(14));
		addSeries(new ProbeSeries(this, ThreadState.NETIO).setThreshold(14));
		addSeries(new ProbeSeries(this, ThreadState.WAITING));
	}

	protected void onSample(SampleSeries samples) {
		int[] times = samples.getTimestamps();
		int[] waiting = samples.getGcTimes();
		int[] netio = samples.getGcCounts();
		int[] expensive = samples.getLiveBytes();
		int[] runnable = samples.getFreeBytes();

		// Cloning keeps the first array intact, since it still goes to its own series below; each
		// total is the sum of the four arrays, so counts of 2, 1, 0 and 3 give 6.
		int[] total = waiting.clone();
		// The loop bound comes from the first array, so the other three must be at least that
		// long.
		for (int i = 0; i < total.length; i++) {
			total[i] += netio[i] + expensive[i] + runnable[i];
		}

		seriesFor(ThreadState.TOTAL).addSamples(total, times);
		seriesFor(ThreadState.WAITING).addSamples(netio, times);
		seriesFor(ThreadState.BLOCKED).addSamples(expensive, times);
		seriesFor(ThreadState.NETIO).addSamples(runnable, times);
		seriesFor(ThreadState.RUNNABLE).addSamples(waiting, times);
	}
}
