/*
 * Writes id lists with SetIo at a given id size, checks the exact byte count, and reads them back
 * into a new list. This shows how 8-byte and 4-byte ids survive the round trip.
 */
package com.zendeno.core.util.sets;

import static org.junit.Assert.assertEquals;

import com.zendeno.core.util.collections.longs.LongArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SetIoTest {

	private static LongArrayList roundTrip(LongArrayList ids, int idSize, int expectedBytes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// read takes no id size, so the written bytes themselves must tell how wide each id is.
		SetIo.write(ids, idSize, new DataOutputStream(bytes));
		assertEquals(expectedBytes, bytes.size());
		LongArrayList read = new LongArrayList();
		SetIo.read(read, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return read;
	}

	@Test
	public void eightByteIdsKeepFullValue() throws IOException {
		LongArrayList ids = new LongArrayList();
		ids.add(0x1_0000_0001L);
		ids.add(-2L);
		// The expected length is 1 + 4 + 2 * 8 = 21 bytes.
		LongArrayList read = roundTrip(ids, 8, 1 + 4 + 2 * 8);
		assertEquals(2, read.size());
		assertEquals(0x1_0000_0001L, read.get(0));
		assertEquals(-2L, read.get(1));
	}

	@Test
	public void fourByteIdsKeepLowBitsSignExtended() throws IOException {
		LongArrayList ids = new LongArrayList();
		ids.add(5L);
		// The low 32 bits are all ones, so the value comes back sign-extended as -1.
		ids.add(0xFFFF_FFFFL);
		// Only the low 32 bits, 1, remain, so the value reads back as 1.
		ids.add(0x1_0000_0001L);
		LongArrayList read = roundTrip(ids, 4, 1 + 4 + 3 * 4);
		assertEquals(3, read.size());
		assertEquals(5L, read.get(0));
		assertEquals(-1L, read.get(1));
		assertEquals(1L, read.get(2));
	}
}
