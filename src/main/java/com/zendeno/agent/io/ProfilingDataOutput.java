package com.zendeno.agent.io;

import java.io.IOException;

/**
 * The output that snapshots and requests are written to. Ids are written with the id size of the stream
 * (4 or 8 bytes).
 */
public interface ProfilingDataOutput extends DataWriter {
	void writePointer(long id) throws IOException;

	int getPointerSize();

	default void writeId(long id) throws IOException {
		writePointer(id);
	}

	/**
	 * Writes a long in 7 bit groups, lowest first, so small values take few bytes.
	 */
	default void writeCompactLong(long value) throws IOException {
		// Example: 300 is written as 0xAC, then 0x02. The unsigned shift makes any negative value
		// take ten bytes.
		while ((value & ~0x7fL) != 0) {
			writeByte((int) (value & 0x7f) | 0x80);
			value >>>= 7;
		}
		writeByte((int) value);
	}

	/**
	 * The output whose id settings this one writes with.
	 */
	default ProfilingDataOutput getContext() {
		// By default an output is its own context.
		return this;
	}
}
