/*
 * Adapts a DataInput to DataReader: primitive reads are delegated, pointer reads take 4 or 8 bytes
 * depending on idSize, and readLongValue maps one chosen marker value to null. readLongMarker only
 * reads a long; passing that value to setLongMarker turns the null mapping on.
 */
package com.zendeno.core.util;

import com.zendeno.agent.io.DataReader;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A data reader which forwards to a java.io.DataInput. It also provides the size of ids for reading addresses.
 */
public class VersionedDataInput implements DataReader, Closeable {
	public VersionedDataInput(DataInput input, int idSize) {
		this.input = input;
		this.idSize = idSize;
	}

	/**
	 * Reads 8-byte ids until told otherwise by setPointerSize.
	 */
	public VersionedDataInput(InputStream in) {
		this(new DataInputStream(in), 8);
	}

	public void setPointerSize(int idSize) {
		this.idSize = idSize;
	}

	/**
	 * Reads the value that stands for an absent long in this stream.
	 */
	public long readLongMarker() throws IOException {
		return readLong();
	}

	public void setLongMarker(long longMarker) {
		this.longMarker = longMarker;
		this.hasLongMarker = true;
	}

	@Override
	public Long readLongValue() throws IOException {
		long value = readLong();
		// Until setLongMarker is called every value comes back boxed; example: with marker -1,
		// reading -1 gives null and reading 0 gives 0.
		return hasLongMarker && value == longMarker ? null : value;
	}

	@Override
	public void close() throws IOException {
		// Closes only a Closeable input; the DataInputStream made by the stream constructor is
		// one, so its stream is closed too.
		if (input instanceof Closeable)
			((Closeable) input).close();
	}

	@Override
	public long readPointer() throws IOException {
		// Any idSize other than 4 reads 8 bytes; a 4-byte id is sign-extended, so 0xFFFFFFFF
		// becomes -1.
		return idSize == 4 ? readInt() : readLong();
	}

	@Override
	public long readPointer(int pointerSize) throws IOException {
		// Same width rule as readPointer() but with the explicit width, ignoring idSize.
		return pointerSize == 4 ? readInt() : readLong();
	}

	@Override
	public int getPointerSize() {
		return idSize;
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		input.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		input.readFully(b, off, len);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		// Per the DataInput contract fewer than n bytes may be skipped; the count actually skipped
		// is returned.
		return input.skipBytes(n);
	}

	@Override
	public boolean readBoolean() throws IOException {
		return input.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		return input.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return input.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		return input.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return input.readUnsignedShort();
	}

	@Override
	public char readChar() throws IOException {
		return input.readChar();
	}

	@Override
	public int readInt() throws IOException {
		return input.readInt();
	}

	@Override
	public long readLong() throws IOException {
		return input.readLong();
	}

	@Override
	public float readFloat() throws IOException {
		return input.readFloat();
	}

	@Override
	public double readDouble() throws IOException {
		return input.readDouble();
	}

	@Override
	public String readLine() throws IOException {
		return input.readLine();
	}

	@Override
	public String readUTF() throws IOException {
		return input.readUTF();
	}

	private DataInput input;
	/** size of an id (4 or 8 bytes)  */
	private int idSize;
	private long longMarker;
	/**
	 * Tells an unset marker apart from a marker whose value is 0.
	 */
	private boolean hasLongMarker;
}
