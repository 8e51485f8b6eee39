package com.zendeno.core.heap;

import com.zendeno.core.util.VersionedDataInput;
import com.zendeno.core.util.VersionedDataOutput;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

public class TaggedRefTest {
	@Test
	public void roundTripWithFourAndEightByteIds() throws IOException {
		assertRoundTrip(4, 0x7654321L);
		assertRoundTrip(8, 0x123456789AL);
	}

	private static void assertRoundTrip(int idSize, long id) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedDataOutput out = new VersionedDataOutput(bytes);
		out.setPointerSize(idSize);
		new TaggedRef(id, (short) 7).write(out, 0);
		out.flush();
		assertEquals(idSize + 2, bytes.size());

		VersionedDataInput in = new VersionedDataInput(new ByteArrayInputStream(bytes.toByteArray()));
		in.setPointerSize(idSize);
		TaggedRef read = new TaggedRef();
		read.read(in, 0);
		assertEquals(new TaggedRef(id, (short) 7), read);
	}
}
