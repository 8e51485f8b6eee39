/*
 * Groups object indexes into one set per key of type T. Sets are stored in a TreeMap unless a map
 * is passed in, so with the default map the keys need natural ordering. Objects are added one at a
 * time. The result methods then turn the groups into labeled entries in reverse key order, in a
 * caller's comparator order, or filtered by a minimum count and capped. minCount is 0 unless the
 * third constructor sets it.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.HeapDumpSetCollection.HeapDumpSetEntry;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.RecordInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KeyedGrouping<T> {

    private Map<T, ObjectIdSet> groups = new TreeMap<T, ObjectIdSet>();
    private HeapAnalysisSession snapshot;
    private int minCount;

    public KeyedGrouping( HeapAnalysisSession snapshot ) {
        this.snapshot = snapshot;
    }

    /**
     * The given map is used as is, so its ordering decides the result order.
     */
    public KeyedGrouping( HeapAnalysisSession snapshot, Map<T, ObjectIdSet> map ) {
        this.snapshot = snapshot;
        this.groups = map;
    }

    public KeyedGrouping(HeapAnalysisSession snapshot, int minCount) {
        this.snapshot = snapshot;
        this.minCount = minCount;
    }

    public void addObject( int id, T classId ) throws IOException {
        addObjectTo( snapshot.getItemData( id ), id, classId );
    }

    public void addObjectTo( RecordInfo info, int id, T classId ) {
        groupFor( classId ).addRecord( info, id );
    }

    /**
     * Labels come from each key's toString.
     */
    public HeapDumpSetCollection toResult( String groupTitle ) {
        return toResultWith( new KeyFormatter<T>(), groupTitle );
    }

    public HeapDumpSetCollection toResultWith( KeyFormatter<T> keyFormatter, String groupTitle ) {
        HeapDumpSetCollection result = new HeapDumpSetCollection();
        for ( Map.Entry<T, ObjectIdSet> entry : groups.entrySet() ) {
            result.addEntry( keyFormatter.format( entry.getKey() ), entry.getValue() );
        }
        // Reversal turns ascending key order into descending order for the default map.
        Collections.reverse( result.getEntries() );
        result.setGroupTitle( groupTitle );
        return result;
    }

    /**
     * Sorts a copy of the entry list so the map keeps its own order.
     */
    public HeapDumpSetCollection toSortedResult( KeyFormatter<T> keyFormatter, Comparator<Map.Entry<T, ObjectIdSet>> comparator, String groupTitle ) {
        List<Map.Entry<T, ObjectIdSet>> copy = new ArrayList<Map.Entry<T,ObjectIdSet>>();
        copy.addAll( groups.entrySet() );
        Collections.sort( copy, comparator );
        HeapDumpSetCollection result = new HeapDumpSetCollection();
        for ( Map.Entry<T, ObjectIdSet> entry : copy ) {
            result.addEntry( keyFormatter.format( entry.getKey() ), entry.getValue() );
        }
        result.setGroupTitle( groupTitle );
        return result;
    }

    public HeapDumpSetCollection toFilteredResult( String keyPrefix, String groupTitle ) {
        HeapDumpSetCollection result = new HeapDumpSetCollection();
        for ( Map.Entry<T, ObjectIdSet> entry : groups.entrySet() ) {
            ObjectIdSet set = entry.getValue();
            // Only instance and array counts are compared with minCount; for example, minCount 3
            // keeps a set with 2 instances and 1 array.
            if ( (set.getInstanceCount() + set.getArrayCount()) >= minCount ) {
                result.addEntry( keyPrefix + entry.getKey(), set );
            }
        }
        Collections.sort( result.getEntries(), HeapDumpSetCollection.DESCENDING_SIZE_COMPARATOR );
        // Keeps the 500 largest entries after sorting and marks the result capped.
        if ( result.getEntries().size() > 500 ) {
            // The subList is copied into a new list rather than kept as a view.
            result.setEntries( new ArrayList<HeapDumpSetEntry>( result.getEntries().subList( 0, 500 ) ) );
            result.setCapped( true );
        }
        result.setGroupTitle( groupTitle );
        return result;
    }

    private ObjectIdSet groupFor( T classId ) {
        ObjectIdSet set = groups.get(classId);
        if ( set == null ) {
            set = snapshot.createPage(false);
            groups.put( classId, set );
        }

        return set;
    }

    public boolean isEmpty() {
        // With minCount above 1, empty means no group reaches the count that toFilteredResult
        // uses. Otherwise any group at all makes it non-empty.
        if ( minCount > 1 ) {
            for ( ObjectIdSet set : groups.values() ) {
                if ( set.getInstanceCount() + set.getArrayCount() >= minCount ) {
                    return false;
                }
            }
            return true;
        }
        return groups.isEmpty();
    }

    public static class KeyFormatter<T> {
        public String format( T key ) {
            return key.toString();
        }
    }
}
