/*
 * Serialises a dominator tree from two parallel stores: at each position, sources holds a parent
 * vertex (object index plus 2) and targets holds a child object index. writeTree walks the
 * positions from 1 upward and writes one record per position: the parent minus 2, the child count,
 * then the children. It stores each non-negative target's record offset in the index so
 * DominatorFile can seek to it. A vertex's children are the targets in the run of positions whose
 * source equals that vertex plus 2.
 */
package com.zendeno.core.d.dominator;

import com.zendeno.core.comm.NativeIoException;
import com.zendeno.core.memory.LittleEndianDataOutput;
import com.zendeno.core.nativearray.NativeArrayBase;
import com.zendeno.core.nativearray.NativeArrays;
import com.zendeno.core.nativearray.NativeIntStore;
import com.zendeno.core.nativearray.NativeLongStore;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class DominatorWriter
{
	/**
	 * A view of a store from start (inclusive) to end (exclusive), used so no new store is needed
	 * per record; get is relative to start.
	 */
	public static class ChildSlice
	{
		NativeIntStore values;
		int start;
		int end;

		public ChildSlice(NativeIntStore values, int start, int end)
		{
			this.values = values;
			this.start = start;
			this.end = end;
		}

		public int size()
		{
			return end - start;
		}

		public int get(int index)
		{
			return values.get(start + index);
		}
	}

	public static void writeTree(DominatorProgressReporter progress, File outputFile, NativeArrayBase index, NativeIntStore sources, NativeIntStore targets, NativeArrayBase outputOffsets) throws IOException
	{
		CountingOutputStream outputStream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
		DataOutput output = LittleEndianDataOutput.create(outputStream);
		try
		{
			long count = targets.length();
			// Position 0 is never written, and the searches below never widen a run down to it.
			// Progress is a percentage: for example, i 50 of count 200 reports 25.
			for (int i = 1; i < count; i++)
			{
				progress.progress((long) i * 100 / count);

				if (i == 1)
				{
					// the children of the first entry are rearranged using their offsets before writing
					try (NativeIntStore children = rangeFor(targets, sources, targets.get(i)))
					{
						// The temporary offsets, one per child and taken from outputOffsets, are
						// released before the record is written; the children store is closed
						// after it.
						try (NativeLongStore offsets = new NativeLongStore(children.length()))
						{
							for (int j = 0; j < children.length(); j++)
								offsets.set(j, outputOffsets.get(children.get(j)));
							NativeArrays.copyInto(offsets, children);
						}

						int id = targets.get(i);
						// The offset is the byte count written so far, which is where this record
						// begins; negative ids get no index entry.
						if (id >= 0)
							index.set(id, outputStream.getCount());
						output.writeInt(sources.get(i) - 2);
						output.writeInt((int) children.length());
						for (int j = 0; j < children.length(); j++)
							output.writeInt(children.get(j));
					}
				}
				else
				{
					int id = targets.get(i);
					ChildSlice childSlice = childRange(targets, sources, targets.get(i));
					if (id >= 0)
						index.set(id, outputStream.getCount());
					output.writeInt(sources.get(i) - 2);
					int size = childSlice.size();
					output.writeInt(size);
					for (int j = 0; j < size; j++)
					{
						output.writeInt(childSlice.get(j));
					}
				}
			}
			outputStream.close();
		}
		catch (NativeIoException e)
		{
			// On a native I/O failure the partial file is closed, ignoring close errors, and
			// deleted. Deletion is retried once after 200 ms, with deletion at JVM exit as the
			// last resort, and then the exception is rethrown.
			try
			{
				outputStream.close();
			}
			catch (IOException f)
			{
			}
			if (outputFile.delete() == false)
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException g)
				{
					e.printStackTrace();
				}
				if (outputFile.delete() == false)
					outputFile.deleteOnExit();
			}
			throw e;
		}
	}

	private static NativeIntStore rangeFor(NativeIntStore values, NativeIntStore sources, int target)
	{
		// Example: sources 3,5,7,7,7,9 and target 5 give key 7. indexOf lands on one of the 7s and
		// the two loops widen that to positions 2 to 4, so targets 2 to 4 are returned. No match
		// yields an empty store.
		target += 2;
		int index = (int) NativeArrays.indexOf(sources, target);
		if (index < 0)
			return new NativeIntStore(0);
		int firstIndex = index;
		while (firstIndex > 1 && sources.get(firstIndex - 1) == target)
			firstIndex--;
		while (index < sources.length() && sources.get(index) == target)
			index++;
		return values.subArray(firstIndex, index);
	}

	private static ChildSlice childRange(NativeIntStore values, NativeIntStore sources, int target)
	{
		// This is the same search as rangeFor, but it returns a ChildSlice over the targets
		// instead of a new store.
		target += 2;
		int index = (int) NativeArrays.indexOf(sources, target);
		if (index < 0)
			return new ChildSlice(values, 0, 0);
		int firstIndex = index;
		while (firstIndex > 1 && sources.get(firstIndex - 1) == target)
			firstIndex--;
		while (index < sources.length() && sources.get(index) == target)
			index++;
		return new ChildSlice(values, firstIndex, index);
	}

}
