/*
 * Checks that the WeakHashSet iterator removes just the element last returned by next, including a
 * null element, and refuses a second remove without a new next.
 */
package com.util.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import org.junit.Test;

public class WeakHashSetTest {

	@Test
	public void iteratorRemoveTakesOneElementOnce() {
		String a = "a", b = "b";
		WeakHashSet<String> set = new WeakHashSet<String>();
		set.add(null);
		set.add(a);
		set.add(b);
		Iterator<String> it = set.iterator();
		// The test expects null to come first in iteration order.
		assertNull(it.next());
		it.remove();
		assertEquals(b, it.next());
		it.remove();
		try {
			// After b's removal the iterator needs another next, so this remove must throw.
			it.remove();
			fail("second remove after one next");
		} catch (IllegalStateException expected) {
		}
		assertEquals(1, set.size());
		assertFalse(set.contains(null));
		assertTrue(set.contains(a));
		assertEquals(a, set.iterator().next());
	}
}
