/*
 * Stores one value type's records in a data file and reads them back by global index. start either
 * reuses a data file found in the directory or opens a writer on a new one; callers then feed the
 * writer, call load to finish it and open the reader, and afterwards use visit, get, getAddress
 * and readId. Base records have a fixed size and no references; subclasses override offsetOf,
 * computeIndex and readChunk.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.memory.IntTable;
import com.zendeno.core.util.Disposable;
import com.zendeno.core.util.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class OutgoingStore implements Disposable, FileProvider
{
	protected final HeapValueType type;
	protected File directory;
	protected final int entrySize;
	protected final HeapAnalysisSession context;
	protected int firstIndex;
	protected File dataFile;
	protected AbstractDataReader reader;
	protected File idFile;
	protected RandomAccessFile idAccess;
	
	protected IndexWriter writer;
	private final HeapEntry entry;
	/**
	 * Supplies each record's leading int through lookup, read back through rank in getAddress;
	 * getFile saves it to outgoing.orig<ordinal>.
	 */
	final IntTable pending = new IntTable();
	protected final int recordSize;
	private long totalSize;
	private int count;
	
	public OutgoingStore(HeapValueType type, File directory, int entrySize, HeapAnalysisSession context)
	{
		this.type = type;
		this.directory = directory;
		this.entrySize = entrySize;
		this.context = context;
		entry = new HeapEntry(type);
		// The 4 covers the pending-table int IndexWriter.write puts before the HeapEntry fields.
		recordSize = HeapEntry.sizeOf(context, type) + 4;
	}
	
	/**
	 * End of the record at index: the next record's start, or totalSize for the last of count
	 * entries.
	 */
	protected long offsetAfter(int index)
	{
		if(index-firstIndex+1 >= count)
			return totalSize;
		return offsetOf(index+1);
	}
	
	public void start(int firstIndex, int count) throws IOException
	{
		this.count = count;
		this.firstIndex = firstIndex;
		if(context.isSupportedLive())
			idFile = File.createTempFile("jpo", ".id"+type.ordinal(), FileContentReader.getTempDirectory());
		if(directory == null)
		{
			dataFile = File.createTempFile("jpo", ".out"+type.ordinal(), FileContentReader.getTempDirectory());
			createWriter();
		}
		else
		{
			dataFile = dataFileName();
			// An existing data file is reused with totalSize from its length and no writer is
			// created, so getWriter returns null in that case.
			if(dataFile.isFile())
			{
				totalSize = dataFile.length();
				reader = AbstractDataReader.open(dataFile, context, false);
				reader.setPointerSize(entrySize);
				if(originalFileName().isFile())
				{
					DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(originalFileName())));
					pending.read(in);
					in.close();
				}
			}
			else
				createWriter();
		}
	}

	private File dataFileName()
	{
		return new File(directory, "outgoing.dat"+type.ordinal());
	}

	private File originalFileName()
	{
		return new File(directory, "outgoing.orig"+type.ordinal());
	}
	
	protected void createWriter() throws IOException
	{
		writer = new IndexWriter(this);
	}
	
	public IndexWriter getWriter()
	{
		return writer;
	}
	
	@Override
	public File getFile() throws IOException
	{
		if(pending.hasData())
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(originalFileName())));
			pending.write(out);
			out.close();
		}
		return dataFile;
	}

	/**
	 * Releases streams and the id file, ignoring close failures; a directory-backed reader is
	 * released while a temp-file reader is flushed.
	 */
	@Override
	public void flush()
	{
		if(writer != null)
			try
			{
				writer.closeStreams();
			} catch (IOException e)
			{
			}
		if(idAccess != null)
			try
			{
				idAccess.close();
			} catch (IOException e)
			{
			} 
		if(idFile != null && idFile.isFile())
		{
			if(!idFile.delete())
				idFile.deleteOnExit();
		}
		if(reader != null)
			if(directory != null)
				reader.releaseResources();
			else
				reader.flush();
	}

	/**
	 * The reader position is restored in finally, so a visit nested in another read leaves the
	 * outer position intact. finish runs only when accept passes and readChunk goes through every
	 * reference without being stopped.
	 */
	public void visit(int index, ReferenceVisitor visitor) throws IOException
	{
		long old = reader.getPosition();
		if(index == -1)
			return;
		try
		{
			long offset = offsetOf(index);
			HeapEntry info = readEntry(index, offset);
			if(visitor.accept(info))
				if(readChunk(visitor, info, computeIndex(index, offset)))
					visitor.finish();
		}
		finally
		{
			reader.setPosition(old);
		}
	}

	protected int computeIndex(int index, long offset) 
	{
		return 0;
	}

	protected boolean readChunk(ReferenceVisitor visitor, HeapEntry info, int max) throws IOException 
	{
		return true;
	}
	
	/**
	 * Fixed-size layout after the 8-byte header: with firstIndex 100 and recordSize 12, index 103
	 * starts at 8+12*3 = 44.
	 */
	protected long offsetOf(int index)
	{
		return 8+(long)recordSize*(index-firstIndex);
	}

	public int getItemSize(int index)
	{
		return 0;
	}

	public long getShallowSize(int index) throws IOException
	{
		return get(index, true).getOffset();
	}
	
	/**
	 * Returns the shared entry, overwritten by the next get or visit; restore false leaves the
	 * reader just past the record.
	 */
	public HeapEntry get(int index, boolean restore) throws IOException
	{
		if(index == -1)
			return null;
		long old = reader.getPosition();
		long offset = offsetOf(index);
		readEntry(index, offset);
		if(restore)
			reader.setPosition(old);
		return entry;
	}

	/**
	 * Starts 4 bytes in, past the leading pending-table int; exceptions from read are printed and
	 * not rethrown.
	 */
	private HeapEntry readEntry(int index, long offset) throws IOException
	{
		reader.setPosition(offset+4);
		try
		{
			entry.read(context, reader, index);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return entry;
	}

	public void load() throws IOException
	{
		// Must run before visit, get or getAddress, since it opens the reader.
		totalSize = writer.finishWriting();
	}

	public long getAddress(int index)
	{
		long offset = offsetOf(index);
		return pending.rank(index, reader.getInt(offset));
	}
	
	/**
	 * Ids sit at (index - firstIndex) * entrySize in the id file, read as 4 or 8 bytes by
	 * entrySize; without an id file the result is 0.
	 */
	public long readId(int index) throws IOException
	{
		if(idAccess != null)
		{
			idAccess.seek((long)(index - firstIndex) * entrySize);
			if(entrySize == 4)
				return idAccess.readInt();
			else
				return idAccess.readLong();
		}
		return 0;
	}
}
