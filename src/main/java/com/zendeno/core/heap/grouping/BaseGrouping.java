/*
 * Buckets object ids by a numeric key derived from a per-reference value, and ignores values at or
 * below a threshold. Subclasses supply the key mapping and the label text. Callers add references
 * one at a time, then call buildResult to get one labeled set per key, highest key first.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.RecordInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class BaseGrouping {

    protected SortedMap<Long, ObjectIdSet> groups = new TreeMap<Long, ObjectIdSet>();
    private long threshold = 0;
    private HeapAnalysisSession snapshot;

    protected abstract long toGroupKey( long ref );
    protected abstract String groupLabel( String base, Long ref );

    public BaseGrouping( long threshold, HeapAnalysisSession snapshot ) {
        this.threshold = threshold;
        this.snapshot = snapshot;
    }

    /**
     * Item data is read only after the threshold check, so a filtered value costs no lookup.
     */
    public void addReference( int id, long ref ) throws IOException {
        if ( ref > threshold ) {
            addReferenceTo( snapshot.getItemData( id ), id, ref );
        }
    }

    public void addReferenceTo( RecordInfo info, int id, long ref ) {
        // The comparison is strict: with threshold 0, a value of 0 is dropped and a value of 1 is
        // kept.
        if ( ref > threshold ) {
            groupFor( ref ).addRecord( info, id );
        }
    }

    public HeapDumpSetCollection buildResult( String prefix, String groupTitle ) {
        HeapDumpSetCollection result = new HeapDumpSetCollection();
        for ( Map.Entry<Long, ObjectIdSet> entry : groups.entrySet() ) {
            result.addEntry( groupLabel( prefix, entry.getKey() ), entry.getValue() );
        }
        Collections.reverse( result.getEntries() );
        result.setGroupTitle( groupTitle );
        return result;
    }

    /**
     * Sets are created on first use and always get a record right after, so every stored group has
     * at least one record.
     */
    private ObjectIdSet groupFor( long distance ) {
        Long key = toGroupKey( distance );
        ObjectIdSet set = groups.get(key);
        if ( set == null ) {
            set = snapshot.createPage( false );
            groups.put( key, set );
        }
        return set;
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }
}
