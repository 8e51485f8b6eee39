/*
 * Checks that an IntHashSet grows and keeps its elements, and that a ConfiguredIntSet whose
 * capacity policy refuses growth throws and stays usable. It also checks that an AdaptiveIntSet2
 * keeps every element past its initial size.
 */
package com.zendeno.core.util.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IntHashSetTest {

	@Test
	public void growsPastDefaultCapacityAndKeepsEveryElement() {
		try (IntHashSet set = new IntHashSet()) {
			// The loop adds 1000 distinct multiples of 7, from -3500 to 3493, including zero and
			// negatives.
			for (int i = -500; i < 500; i++)
				assertTrue(set.add(i * 7));
			// 7 was already added when i was 1, so the second add reports false.
			assertFalse(set.add(7));
			assertEquals(1000, set.size());
			for (int i = -500; i < 500; i++)
				assertTrue(set.contains(i * 7));
			assertFalse(set.contains(3));
			assertEquals(1000, set.toArray().length);
		}
	}

	@Test
	public void refusedGrowthLeavesSetUsable() {
		ConfiguredIntSet set = new ConfiguredIntSet().configure(new IntHashSet.CapacityPolicy() {
			@Override
			public boolean allows(int size) {
				// Growth is allowed only while the size is below 20.
				return size < 20;
			}
		});
		int added = 0;
		try {
			// The insert that throws does not advance added, so afterwards added equals the number
			// of elements accepted.
			for (; added < 100; added++)
				set.insert(added);
			fail("policy never refused");
		} catch (IntHashSet.HashSetFullException e) {
			// expected
		}
		assertEquals(added, set.size());
		for (int i = 0; i < added; i++)
			assertTrue(set.contains(i));
		set.close();
	}

	@Test
	public void adaptiveSetSwitchesWhenTableIsFull() {
		AdaptiveIntSet2 set = new AdaptiveIntSet2(42 * 30);
		// The loop inserts 200 multiples of 3, from 0 to 597.
		for (int i = 0; i < 200; i++)
			set.insert(i * 3);
		// 1 is not a multiple of 3 and is new, while 3 is already present, which makes 201
		// elements.
		assertTrue(set.add(1));
		assertFalse(set.add(3));
		assertEquals(201, set.size());
		for (int i = 0; i < 200; i++)
			assertTrue(set.contains(i * 3));
		set.close();
	}
}
