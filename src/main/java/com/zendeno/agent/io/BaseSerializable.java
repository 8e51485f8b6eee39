package com.zendeno.agent.io;

import java.io.IOException;

/**
 * A payload without data of its own; subclasses add their fields.
 */
public abstract class BaseSerializable implements SnapshotSerializable {
	/**
	 * Reads and writes nothing at any version, so this payload adds no bytes.
	 */
	@Override
	public void read(DataReader in, int version) throws IOException {
	}

	@Override
	public void write(ProfilingDataOutput out, int version) throws IOException {
	}
}
