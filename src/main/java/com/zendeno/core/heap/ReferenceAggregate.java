/*
 * Tallies how many referenced items fall under one reference key and sums a size value for them.
 * Each add call first asks shouldCount whether the item is new under the chosen AccumulationMode,
 * and only then does accumulate raise count and size. In SET and LIST modes the aggregate creates
 * its collection of seen ids lazily and owns it until close releases it or detachAndReset hands it
 * to the caller.
 */
package com.zendeno.core.heap;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.lookup.ObjectLookup;
import com.zendeno.core.util.sets.BitSetIntSet;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public class ReferenceAggregate extends EntryKey implements AutoCloseable {

    public enum AccumulationMode {

        /** counts without tracking item IDs */
        COUNT,

        /** tracks item IDs in an in-memory set */
        SET,

        /** tracks item IDs in a collection created by the file store */
        LIST,

    }
    private int count;

    private long size;
    
    /**
     * when accumulating on a set or list of items, the underlying collection is created only if
     * the given AccumulationMode requires it, otherwise this field is null
     */
    private IntCollection referenceSet;

    public ReferenceAggregate(ReferenceType referenceType, Long offset, Long typeId, int fieldId) {
        super(referenceType, offset, typeId, fieldId);
    }
    
    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }

    /**
     * Looks the item up in the session and adds its record, skipping ids already seen in SET or
     * LIST mode.
     */
    public void addIndexedReference(AccumulationMode accumuationMode, int itemId, HeapAnalysisSession heapAnalysisSession, IntFileStore intFileStore) throws IOException {
        if (shouldCount(heapAnalysisSession, accumuationMode, itemId, intFileStore)) {
            accumulate(heapAnalysisSession.getItemData(itemId));
        }
    }

    /**
     * The record's length, cast to int, is the id used for deduplication, and its offset is what
     * accumulate adds to size. A null record counts once with size 0 and is never deduplicated.
     */
    public void addRecord(AccumulationMode accumuationMode, RecordInfo recordInfo, HeapAnalysisSession heapAnalysisSession, IntFileStore intFileStore) throws IOException {
        if (shouldCount(heapAnalysisSession, accumuationMode, recordInfo == null ? -1 : (int) recordInfo.getLength(), intFileStore)) {
            accumulate(recordInfo);
        }
    }

    private boolean shouldCount(HeapAnalysisSession heapAnalysisSession, AccumulationMode accumuationMode, int itemId, IntFileStore intFileStore)
            throws IOException {
        // COUNT mode and the id -1 bypass tracking, so no collection is created for them.
        if (accumuationMode == AccumulationMode.COUNT || itemId == -1) {
            return true;
        }
        // The first call that tracks ids builds the collection, and later calls keep it even if
        // they pass another mode. SET sizes a bit set by the session's item count; any other mode
        // asks the file store.
        if (referenceSet == null) {
            if (accumuationMode == AccumulationMode.SET) {
                referenceSet = new BitSetIntSet(heapAnalysisSession.getItemCount());
            }
            else {
                referenceSet = intFileStore.createCollection();
            }
        }
        // add reports false for an id already present, so ids 5, 7, 5 in SET mode give a count of
        // 2.
        if (!referenceSet.add(itemId)) {
            return false;
        }
        return true;
    }

    private void accumulate(RecordInfo recordInfo) {
        count++;
        size += recordInfo == null ? 0 : recordInfo.getOffset();
    }

    @Override
    public int hashCode() {
        final int prime = 29;
        int result = super.hashCode();
        result = prime * result + count;
        result = prime * result + (int) (size ^ (size >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // need reference equality as aggregates contain ephemeral state
        return obj == this;
    }

    /**
     * Writes referenceType, count and sizeBytes as strings. referenceName is added only when the
     * described label differs from the type name or the type is a static or instance field.
     */
    public void fillProperties(Map<String, String> result, ObjectLookup<ClassData> lookup, Map<Long, MethodEntry> methodMap, Map<Long, ThreadDetails> threadMap) {
        ReferenceType referenceType = getType();
        String type = referenceType.toString();
        result.put("referenceType", type);
        String referenceLabel = describe(lookup, methodMap, threadMap).getLabel();
        if (!referenceLabel.equals(type) || referenceType.isFieldReference()) {
            result.put("referenceName", referenceLabel);
        }
        result.put("count", String.valueOf(count));
        result.put("sizeBytes", String.valueOf(size));
    }

    @Override
    public void close() {
        closeQuietly(referenceSet);
        referenceSet = null;
    }

    /**
     * Hands the collected ids to the caller, who then has to close them, and restarts the tally
     * from zero with no collection.
     */
    public IntCollection detachAndReset() {
        IntCollection result = referenceSet;
        referenceSet = null;
        count = 0;
        size = 0;
        return result;
    }

    /**
     * Closes the collection only when it implements Closeable; a failure is rethrown wrapped in a
     * RuntimeException.
     */
    public static void closeQuietly(IntCollection referenceSet) {
        if (referenceSet instanceof Closeable) {
            try {
                ((Closeable) referenceSet).close();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
