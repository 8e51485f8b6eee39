/*
 * Wraps the stream in a DataOutputStream and writes big-endian ids.
 */
package com.zendeno.agent.io;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ids at a fixed width of 4 or 8 bytes.
 */
public class IdWriter implements Closeable {
	private final DataOutputStream output;
	private final int idSize;

	public IdWriter(OutputStream out, int idSize) {
		this.output = new DataOutputStream(out);
		this.idSize = idSize;
	}

	public void writeId(long id) throws IOException {
		// Any size other than 4 writes 8 bytes. At 4, only the low 32 bits are kept: 0x100000001
		// becomes 1.
		if (idSize == 4)
			output.writeInt((int) id);
		else
			output.writeLong(id);
	}

	@Override
	public void close() throws IOException {
		// Also closes the wrapped stream.
		output.close();
	}
}
