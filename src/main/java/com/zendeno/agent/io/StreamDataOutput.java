package com.zendeno.agent.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A profiling data output on an output stream that writes ids like the output given as its context.
 */
public class StreamDataOutput extends DataOutputStream implements ProfilingDataOutput {
	/**
	 * Null until set. Without it, ids are eight bytes and getContext returns this output.
	 */
	private ProfilingDataOutput context;

	public StreamDataOutput(OutputStream out) {
		super(out);
	}

	public void setContext(ProfilingDataOutput context) {
		this.context = context;
	}

	@Override
	public ProfilingDataOutput getContext() {
		return context == null ? this : context;
	}

	@Override
	public void writePointer(long id) throws IOException {
		// With a 4 byte context, the high 32 bits of the id are dropped.
		if (getPointerSize() == 4)
			writeInt((int) id);
		else
			writeLong(id);
	}

	@Override
	public int getPointerSize() {
		return context == null ? 8 : context.getPointerSize();
	}
}
