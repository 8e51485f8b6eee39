/*
 * Collects numbered heap object sets for display. Each entry wraps a HeapDumpSetData summary built
 * from an ObjectIdSet, and the collection also holds titles, an empty-state message, a detail
 * text, and capped and grouping flags. addEntry numbers entries from 1 in insertion order.
 * setGroupTitle renumbers the entries so their indexes again match list positions, for example
 * after sorting with the comparator or after replacing the list through setEntries.
 */
package com.zendeno.core.data;

import com.zendeno.core.decode.ObjectIdSet;

import java.util.ArrayList;
import java.util.Comparator;

public class HeapDumpSetCollection extends ProfilingData {
    /**
     * Compares the second entry's size to the first's, so sorting puts larger heap sizes first.
     * For sizes 10 and 30 it returns a positive value, which places 30 before 10.
     */
    public static final Comparator<HeapDumpSetEntry> DESCENDING_SIZE_COMPARATOR = new Comparator() {
        private int compareSizes(HeapDumpSetEntry heapDumpSetEntry, HeapDumpSetEntry heapDumpSetEntry2) {
            return Long.compare(heapDumpSetEntry2.getHeapSize(), heapDumpSetEntry.getHeapSize());
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareSizes((HeapDumpSetEntry) obj, (HeapDumpSetEntry) obj2);
        }
    };
    public static final int MAX_ENTRIES = 500;
    private ArrayList<HeapDumpSetEntry> entries = new ArrayList<>();
    private String emptyMessage;
    private boolean capped;
    private String groupTitle = "Groups";
    private String sizeTitle = "Shallow Size";
    private String detailText;
    private boolean groupable = true;
    private boolean grouped;

    /**
     * Heap size starts as the data's total size (instance plus array bytes) and can be overwritten
     * later. Requested size is kept separately and is -1 when the two-argument addEntry is used.
     */
    public static class HeapDumpSetEntry {
        private int index;
        private String identifier;
        private HeapDumpSetData data;
        private long heapSize;
        private long requestedSize;

        private HeapDumpSetEntry(int i, String str, HeapDumpSetData heapDumpSetData, long j) {
            this.index = i;
            this.identifier = str;
            this.data = heapDumpSetData;
            this.requestedSize = j;
            // With null data, the heap size stays 0.
            if (heapDumpSetData != null) {
                this.heapSize = heapDumpSetData.getTotalSize();
            }
        }

        public long getRequestedSize() {
            return this.requestedSize;
        }

        public long getHeapSize() {
            return this.heapSize;
        }

        public void setHeapSize(long j) {
            this.heapSize = j;
        }

        public int getIndex() {
            return this.index;
        }

        public String getIdentifier() {
            return this.identifier;
        }

        public HeapDumpSetData getData() {
            return this.data;
        }

        @Override
        public String toString() {
            return "Entry{identifier='" + this.identifier + "', heapDumpSetData=" + this.data + '}';
        }
    }

    /**
     * Each constructor sets at most one of grouped or emptyMessage, and every other setting keeps
     * its field default.
     */
    public HeapDumpSetCollection(boolean z) {
        this.grouped = z;
    }

    public HeapDumpSetCollection() {
    }

    public HeapDumpSetCollection(String str) {
        this.emptyMessage = str;
    }

    public boolean isGrouped() {
        return this.grouped;
    }

    public String getGroupTitle() {
        return this.groupTitle;
    }

    public String getSizeTitle() {
        return this.sizeTitle;
    }

    public boolean isGroupable() {
        return this.groupable;
    }

    /**
     * Sets the size title and the groupable flag first, then delegates to setGroupTitle, which
     * also renumbers the entries. It returns this so calls can be chained.
     */
    public HeapDumpSetCollection configureGrouping(String str, String str2, boolean z) {
        this.sizeTitle = str2;
        this.groupable = z;
        return setGroupTitle(str);
    }

    public HeapDumpSetCollection setGroupTitle(String str) {
        this.groupTitle = str;
        renumberEntries();
        return this;
    }

    public String getEmptyMessage() {
        return this.emptyMessage;
    }

    public void setEmptyMessage(String str) {
        this.emptyMessage = str;
    }

    public String getDetailText() {
        return this.detailText;
    }

    public void setDetailText(String str) {
        this.detailText = str;
    }

    public HeapDumpSetEntry addEntry(String str, ObjectIdSet objectIdSet) {
        return addEntry(str, objectIdSet, -1L);
    }

    public HeapDumpSetEntry addEntry(String str, ObjectIdSet objectIdSet, long j) {
        // The index is the list size plus one, so the first entry gets 1. A null set is accepted
        // and yields data with zero counts and sizes.
        HeapDumpSetEntry heapDumpSetEntry = new HeapDumpSetEntry(this.entries.size() + 1, str, new HeapDumpSetData(objectIdSet), j);
        this.entries.add(heapDumpSetEntry);
        return heapDumpSetEntry;
    }

    public ArrayList<HeapDumpSetEntry> getEntries() {
        return this.entries;
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public String toString() {
        return "HeapDumpSetCollectionData{entries=" + this.entries + ", emptyMessage='" + this.emptyMessage + "', capped=" + this.capped + '}';
    }

    public void setCapped(boolean z) {
        this.capped = z;
    }

    public boolean isCapped() {
        return this.capped;
    }

    /**
     * Replaces the list without renumbering; only setGroupTitle or configureGrouping does that.
     */
    public void setEntries(ArrayList<HeapDumpSetEntry> arrayList) {
        this.entries = arrayList;
    }

    /**
     * Writes the nested entry's private index field directly. For three entries, the indexes
     * become 1, 2 and 3.
     */
    private void renumberEntries() {
        for (int i = 0; i < this.entries.size(); i++) {
            this.entries.get(i).index = i + 1;
        }
    }
}
