package com.zendeno.core.util;

import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A data output which forwards to a java.io.DataOutput. It also provides the size of ids for writing addresses.
 */
public class VersionedDataOutput implements ProfilingDataOutput, Closeable {
	public VersionedDataOutput(DataOutput output, int idSize) {
		this.output = output;
		this.idSize = idSize;
	}

	/**
	 * Writes 8-byte ids until told otherwise by setPointerSize or writeIdSize.
	 */
	public VersionedDataOutput(OutputStream out) {
		this(new DataOutputStream(out), 8);
	}

	public void setPointerSize(int idSize) {
		this.idSize = idSize;
	}

	/**
	 * Writes the id size to the stream and uses it for the ids that follow.
	 */
	public void writeIdSize(int idSize) throws IOException {
		setPointerSize(idSize);
		writeInt(idSize);
	}

	/**
	 * Writes the value that stands for an absent long back to the stream.
	 */
	public void writeLongMarker(long longMarker) throws IOException {
		writeLong(longMarker);
	}

	@Override
	public void flush() throws IOException {
		if (output instanceof Flushable)
			((Flushable) output).flush();
	}

	@Override
	public void close() throws IOException {
		if (output instanceof Closeable)
			((Closeable) output).close();
	}

	@Override
	public void writePointer(long id) throws IOException {
		// With 4-byte ids the upper 32 bits are dropped, so an id over the int range does not read
		// back the same; -1 survives.
		if (idSize == 4)
			writeInt((int) id);
		else
			writeLong(id);
	}

	@Override
	public int getPointerSize() {
		// Callers use this to know how many bytes each pointer takes.
		return idSize;
	}

	@Override
	public void write(int b) throws IOException {
		output.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		output.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		output.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		output.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		output.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		output.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException {
		output.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		output.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		output.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		output.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		output.writeDouble(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		output.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		output.writeChars(s);
	}

	@Override
	public void writeUTF(String str) throws IOException {
		// Uses the modified UTF-8 of DataOutput, limited to 65535 encoded bytes.
		output.writeUTF(str);
	}

	private DataOutput output;
	/** size of an id (4 or 8 bytes)  */
	private int idSize;
}
