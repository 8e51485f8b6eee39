/*
 * Gives read access to a dominator tree stored as a data file of records plus an index that maps
 * an object index to its record's byte offset. A record holds a 4-byte parent int, a 4-byte child
 * count and that many 4-byte child indexes. Both files live in the session's analysis directory.
 * The public constructor reloads the index that saveIndex wrote.
 */
package com.zendeno.core.d.dominator;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.nativearray.NativeArrayBase;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.util.Disposable;

import java.io.File;
import java.io.IOException;

public class DominatorFile implements Disposable
{
	private HeapAnalysisSession snapshot;
	private File file;
	private NativeArrayBase index;
	private AbstractDataReader dataStore;

	public static final String DATA_FILE_NAME = "dominator.dat";
	public static final String INDEX_FILE_NAME = "dominator.off";

	DominatorFile(HeapAnalysisSession snapshot, File file, NativeArrayBase index) throws IOException
	{
		this.snapshot = snapshot;
		this.file = file;
		this.index = index;
		// The reader is opened here, so construction throws IOException when the data file cannot
		// be opened.
		this.dataStore = AbstractDataReader.open(file, snapshot, false);
		this.dataStore.setPointerSize(snapshot.getDumpIdSize());
	}

	public DominatorFile(HeapAnalysisSession snapshot) throws IOException
	{
		this(snapshot, new File(snapshot.getAnalysisDir(), DATA_FILE_NAME), createIndex(snapshot));
		this.index.load(new File(snapshot.getAnalysisDir(), INDEX_FILE_NAME));
	}

	public void saveIndex() throws IOException
	{
		index.save(new File(snapshot.getAnalysisDir(), INDEX_FILE_NAME));
	}

	static NativeArrayBase createIndex(HeapAnalysisSession snapshot)
	{
		// This builds an empty index sized by the session's item count; the public constructor
		// then fills it from the saved offset file.
		return NativeArrayBase.create(0, snapshot.getItemCount(), snapshot.getDumpDuration(), 4);
	}

	/**
	 * The index gives each object's record offset; the record starts with the 4-byte int read
	 * here, the object's dominator (parent in the tree, -1 for the synthetic root), which the
	 * callers walk upward despite the method's name.
	 */
	public int retainedSize(int index) throws IOException
	{
		long offset = this.index.get(index);
		return dataStore.getInt(offset);
	}

	public int[] readChildren(int index) throws IOException
	{
		long offset = 0;
		// The root (-1) has no index slot, so its record is read from offset 0, where the first
		// written record starts. Adding 4 then skips the parent int to reach the child count.
		if (index != -1)
			offset = this.index.get(index);
		dataStore.setPosition(offset + 4);
		int count = dataStore.readInt();
		int[] children = new int[count];
		for (int i = 0; i < count; i++)
		{
			children[i] = dataStore.readInt();
		}
		return children;
	}

	@Override
	public void flush()
	{
		if (index != null)
		{
			index.close();
			index = null;
		}
		if (dataStore != null)
		{
			dataStore.releaseResources();
			dataStore = null;
		}
		// Without an analysis directory the data file is treated as temporary and removed, or
		// removed at JVM exit if delete fails. The fields are nulled, so a second flush only
		// retries the deletion.
		if (snapshot.getAnalysisDir() == null)
		{
			if (!file.delete())
				file.deleteOnExit();
		}
	}
}
