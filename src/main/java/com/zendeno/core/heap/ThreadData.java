/*
 * Gives a read-only view of a thread's timeline; ThreadDetails divides raw times and sample values
 * by TIME_UNIT_DIVISOR to get these ints.
 */
package com.zendeno.core.heap;

public interface ThreadData {
    
    public static final long TIME_UNIT_DIVISOR = 10000L;
    
    Long getThreadId2();
    
    String getThreadName2();
    
    int getStartTimeSeconds();
    
    int getEndTimeSeconds();

    int getStopTimeSeconds();

    int[] getSampleCounts();

    byte[] getStates();

}
