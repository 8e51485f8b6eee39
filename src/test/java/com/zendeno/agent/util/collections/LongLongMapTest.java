package com.zendeno.agent.util.collections;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LongLongMapTest {

    @Test
    public void keepsEveryEntryAcrossGrowthAndMapsUnknownIdsToZero() {
        LongLongMap map = new LongLongMap();
        // Keys that differ only in their high bits must not collide into one slot.
        for (long i = 1; i <= 1000; i++) {
            map.put(i << 32, i);
        }
        map.put(5L << 32, 55);
        for (long i = 1; i <= 1000; i++) {
            assertEquals(i == 5 ? 55 : i, map.get(i << 32));
        }
        assertEquals(0, map.get(1001L << 32));
        assertEquals(0, map.get(7));
    }
}
