/*
 * Writes an outgoing store's data file: each write emits a record (a pending-table int, then the
 * HeapEntry fields) and, when the store has an id file, the item's id. The base writeIndex and
 * flush discard references, so only fixed-size records are stored; subclasses append reference
 * ints. finishWriting closes the streams and reopens the file through the owner for reading.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.agent.io.IdWriter;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.memory.IntTable;
import com.zendeno.core.memory.LittleEndianDataOutput;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class IndexWriter
{
	private final IntTable heapIndex;
	protected OutgoingStore owner;
	protected DataOutput output;
	protected CountingOutputStream indexStream;
	protected IdWriter idWriter;
	protected CountingOutputStream idStream;
	
	public IndexWriter(OutgoingStore owner) throws IOException
	{
		this.owner = owner;
		heapIndex = owner.pending;
		indexStream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(owner.dataFile)));
		output = LittleEndianDataOutput.create(indexStream);
		// Eight-byte header, which is why OutgoingStore.offsetOf starts records at 8.
		output.writeLong(0);
		if(owner.idFile != null)
		{
			idStream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(owner.idFile)));
			idWriter = new IdWriter(idStream, owner.context.getDumpIdSize());
		}
	}

	void closeStreams() throws IOException
	{
		((OutputStream) output).close();
		if(idWriter != null)
			idWriter.close();
	}
	
	public void write(int index, HeapItem data, int refCount, long offset) throws IOException
	{
		// The leading int comes from the pending table and is read back through getAddress.
		output.writeInt(heapIndex.lookup(index, offset));
		// Field layout must match HeapEntry.sizeOf, since the owner's recordSize is that plus 4
		// for the leading int.
		HeapEntry.write(data, output, owner.context);
		if(idWriter != null)
			writeId(index, data);
	}

	protected void writeId(int index, HeapItem data) throws IOException
	{
		idWriter.writeId(data.getLength());
	}

	public void writeIndex(int address, int field, boolean isStatic) throws IOException
	{
	}
	
	public void flush() throws IOException
	{
	}

	/**
	 * Returns the bytes written including the header, which load stores as totalSize so the last
	 * record's extent can be computed.
	 */
	public long finishWriting() throws IOException
	{
		closeStreams();
		owner.reader = AbstractDataReader.open(owner.dataFile, owner.context, false);
		owner.reader.setPointerSize(owner.entrySize);
		if(owner.idFile != null)
			owner.idAccess = new RandomAccessFile(owner.idFile, "r");
		return indexStream.getCount();
	}
}
