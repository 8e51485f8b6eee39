/*
 * Groups EntryGroups under one time stamp. Equality, hashing and ordering use only the time, so
 * two series with the same time are equal whatever their entries.
 */
package com.zendeno.core.heap;

import java.util.ArrayList;
import java.util.List;

public class TimedSeries implements Comparable {
	
	private long time;
	
	private List<EntryGroup> entries = new ArrayList<EntryGroup>();
	
	public TimedSeries(long aTime, List<EntryGroup> theEntries) {
		time = aTime;
		entries = theEntries;
	}

	public long getTime() {
		return time;
	}

	public List<EntryGroup> getEntries() {
		return entries;
	}
	
	/**
	 * Returns the first group whose id, unboxed, equals the given id, or null if none matches.
	 */
	public EntryGroup findEntry(long id) {
		for (EntryGroup eg : entries) {
			if (eg.getId() == id) {
				return eg;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) 
			return true;
        if((obj == null) || (obj.getClass() != this.getClass()))
            return false;
        // object must be a timed series at this point
        TimedSeries ts = (TimedSeries) obj;
        if (ts.time != time)
        	return false;
		
        return true;
	}

	@Override
	public int hashCode() {
		return (int) (time ^ (time >>> 32));
	}
	
	public int compareTime(TimedSeries that) {
		if ((this.time - that.time) > 0)
			return 1;
		if ((this.time - that.time) < 0)
			return -1;
		return 0;		
	}

	/**
	 * A raw Comparable, so passing anything other than a TimedSeries throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		
		return compareTime((TimedSeries) o);
	}
	

}
