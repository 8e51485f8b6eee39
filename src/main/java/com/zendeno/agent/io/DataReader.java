package com.zendeno.agent.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * The input that snapshots and agent responses are read from. Ids are read with the id size of the stream
 * (4 or 8 bytes).
 */
public interface DataReader extends DataInput {
	long readPointer() throws IOException;

	long readPointer(int pointerSize) throws IOException;

	int getPointerSize();

	default long readId() throws IOException {
		return readPointer();
	}

	default int getIdSize() {
		return getPointerSize();
	}

	/**
	 * The id size that decides which kind of id sets and lookups are made for the ids read here.
	 */
	default int getIdMode() {
		// By default the mode equals the pointer size, and getOptions returns the mode.
		return getPointerSize();
	}

	default int getOptions() {
		return getIdMode();
	}

	/**
	 * A long that may be absent; null when the stream says so.
	 */
	default Long readLongValue() throws IOException {
		// This default always reads eight bytes and never returns null.
		return readLong();
	}

	/**
	 * Reads a long written by {@link ProfilingDataOutput#writeCompactLong(long)}: 7 bits a byte, lowest first,
	 * the high bit set on every byte but the last.
	 */
	default long readCompactLong() throws IOException {
		long value = 0;
		// A value written by writeCompactLong takes at most ten bytes.
		for (int shift = 0; ; shift += 7) {
			int b = readUnsignedByte();
			// Example: the bytes 0xAC, 0x02 give 0x2C plus 2 shifted left by 7, which is 300.
			value |= (long) (b & 0x7f) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}
}
