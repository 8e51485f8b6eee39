/*
 * Fills two collections of one file-backed store, saves their descriptors to a byte stream with
 * writeTo, and finishes the store. It then reopens the file and rebuilds each collection from its
 * descriptor, in the order written. Each collection must come back with 25 values in insertion
 * order.
 */
package com.zendeno.core.util.intcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.Test;

public class IntFileStoreTest {

	@Test
	public void collectionsWrittenToFileReadBack() throws Exception {
		File file = File.createTempFile("ints", ".dat");
		file.deleteOnExit();
		ByteArrayOutputStream descriptors = new ByteArrayOutputStream();
		try (IntFileStore store = IntFileStore.create(file, 4, false)) {
			// Interleaved adds with 4-int blocks make both chains span several blocks.
			IntCollection even = store.createCollection();
			IntCollection odd = store.createCollection();
			for (int i = 0; i < 50; i++)
				(i % 2 == 0 ? even : odd).add(i);
			DataOutputStream out = new DataOutputStream(descriptors);
			((FileIntCollection) even).writeTo(out);
			((FileIntCollection) odd).writeTo(out);
			// finish() is called before the store closes, and only then is the file reopened.
			store.finish();
		}
		try (IntFileStore store = IntFileStore.open(file)) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(descriptors.toByteArray()));
			for (int parity = 0; parity < 2; parity++) {
				// Descriptors are read in the order they were written, so parity 0 reads back the
				// even collection.
				IntCollection read = store.readCollection(in);
				assertEquals(25, read.size());
				IntIterator it = read.iterator();
				for (int i = parity; i < 50; i += 2)
					assertEquals(i, it.next());
				assertFalse(it.hasNext());
			}
		}
	}
}
