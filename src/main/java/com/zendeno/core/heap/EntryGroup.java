/*
 * Pairs a Long id with a list of TaggedRef entries; the list is kept as passed, so callers share
 * it.
 */
package com.zendeno.core.heap;

import java.util.ArrayList;

public class EntryGroup {
	
	private Long id;
	
	private ArrayList<TaggedRef> entries;
	
	public EntryGroup(Long aId, ArrayList<TaggedRef> theEntries) {
		id = aId;
		entries = theEntries;
	}
	
	public Long getId() {
		return id;
	}
	
	public ArrayList<TaggedRef> getEntries() {
		return entries;
	}
	

}
