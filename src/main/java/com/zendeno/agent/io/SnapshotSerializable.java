package com.zendeno.agent.io;

import java.io.IOException;

/**
 * An object that is written to and read from a snapshot or the agent connection.
 */
public interface SnapshotSerializable {
	/**
	 * read has to consume exactly the bytes that write produced for the same version.
	 */
	void read(DataReader in, int version) throws IOException;

	void write(ProfilingDataOutput out, int version) throws IOException;
}
