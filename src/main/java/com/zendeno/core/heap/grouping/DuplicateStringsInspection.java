/*
 * Finds String instances with identical contents in two passes and reports each set of duplicates
 * as one result entry. The first pass streams each qualifying String's backing array through an
 * Adler32 checksum stream and buckets object ids under a StringGroup key of checksum, length and
 * the value writeElement returns. It handles both the layout with count and offset fields and the
 * layout with only a value array plus an optional coder. The second pass takes at most 500
 * candidate groups, rebuilds each member's text and splits the group by text with StringKey, so a
 * checksum match alone never makes an entry.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.heap.ReferenceNode;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.VersionedDataOutput;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateStringsInspection {
    private HeapAnalysisSession analysis;
    /**
     * One-element array so the anonymous visitor in findValueIndex can write its result; it is
     * shared by every call and reset at the start of each.
     */
    private int[] matchedIndex = new int[1];

    public DuplicateStringsInspection(HeapAnalysisSession analysis) {
        this.analysis = analysis;
    }

    /**
     * minLength is compared with the char count, taken from the count field or from the element
     * count shifted by the coder.
     */
    public ProfilingData findDuplicateStrings(ObjectIdSet oidSet, int minLength) throws IOException {
        if (!analysis.isUsingIds()) {
            return new HeapDumpSetCollection("Primitive data is not available for this heap dump.");
        }

        // Writes go nowhere and only the running checksum is kept; recordString resets it before
        // each string, so one checksum covers one string's elements.
        ChecksumOutputStream cos = new ChecksumOutputStream(new NullOutputStream(), new Adler32());
        VersionedDataOutput writer = new VersionedDataOutput(new DataOutputStream(cos), analysis.getDumpIdSize());
        // Key and value are the same StringGroup, so a lookup with the reusable helper returns the
        // stored group that equals it.
        Map keyMap = new HashMap<StringGroup, StringGroup>();
        // Mutable probe, reset for every lookup so no key is allocated per string; it is never
        // stored in keyMap.
        StringGroup helper = new StringGroup();
        // Field positions are resolved from the first String instance found and reused for all
        // later ones; -1 means not yet found or absent.
        int countIdx = -1, offsetIdx = -1, valueIdx = -1, coderIdx = -1;
        int totalCount = oidSet.size();
        long ctr = 0;

        for (IntIterator iter = oidSet.iterator(); iter.hasNext();) {
            // The first pass covers progress 0 to 50; ctr is long, so 50 * ctr is computed in
            // long, e.g. object 30 of 60 reports 25.
            analysis.reportProgress(ProgressStage.CREATING_DATA_SET, 50 * ++ctr / totalCount);

            int oid = iter.next();
            HeapEntry data = analysis.getItemData(oid);
            if (data.getValueType() != HeapValueType.INSTANCE_OF_CLASS || data.getInfo() == null ) {
                continue;
            }
            if (data.getInfo().getName().equals("java.lang.String")) {
                // Each lookup searches only while its cached index is still -1.
                countIdx = findFieldIndex(countIdx, data.getInfo(), "count");
                offsetIdx = findFieldIndex(offsetIdx, data.getInfo(), "offset");
                valueIdx = findFieldIndex(valueIdx, data.getInfo(), "value");
                coderIdx = findFieldIndex(coderIdx, data.getInfo(), "coder");
                if (valueIdx > -1) {
                    // Layout with count and offset: the characters are count elements starting at
                    // offset in the value array.
                    if (countIdx > -1 && offsetIdx > -1) {
                        ReferenceNode node = (ReferenceNode) analysis.loadItem(oid);
                        int count = (Integer) node.getData().get(countIdx);
                        if (count >= minLength) {
                            int offset = (Integer) node.getData().get(offsetIdx);
                            int stringId = ((Long) node.getData().get(valueIdx)).intValue();
                            // A value id of -1 is skipped without loading any array.
                            if (stringId != -1) {
                                InstanceObject strOverhang = (InstanceObject) analysis.getObjectAt(stringId, null);
                                recordString(cos, writer, keyMap, helper, oid, count, offset, strOverhang);
                            }
                        }
                    } else {
                        // Takes the first reference the visitor reports, the backing char array
                        // (or byte array with a coder since JDK 9).
                        int stringId = findValueIndex(oid);
                        // A -1 id, or a result that is not an InstanceObject, leaves the string
                        // uncounted.
                        HeapItem oldStyle = stringId != -1 ? analysis.getObjectAt(stringId, null) : null;
                        if (oldStyle instanceof InstanceObject) {
                            InstanceObject strOverhang = (InstanceObject) oldStyle;
                            // Shifting by the coder turns bytes into chars for UTF-16 byte arrays,
                            // while char arrays (-1) and Latin-1 (0) are not shifted; e.g. a
                            // 10-byte array with coder 1 holds 5 chars, so it passes minLength 5
                            // but not 6.
                            if (strOverhang.getElementCount() >> Math.max(coderOf(oid, strOverhang, coderIdx), 0) >= minLength) {
                                // The full element count is recorded, so for UTF-16 byte arrays
                                // the group length is in bytes, not chars.
                                recordString(cos, writer, keyMap, helper, oid, strOverhang.getElementCount(), 0, strOverhang);
                            }
                        }
                    }
                }
            }

        }

        // Only candidate groups with at least two members can hold duplicates.
        List<StringGroup> groups = new ArrayList<StringGroup>();
        for (Object o : keyMap.values()) {
            StringGroup strGroup = (StringGroup) o;
            if (strGroup.occurrences.size() > 1) {
                groups.add(strGroup);
            }
        }

        Object strBuf = null;
        // Orders by length times occurrences, largest first, so the 500-group cap keeps the groups
        // with the most repeated elements; e.g. length 10 with 3 members (30) sorts before length
        // 4 with 5 members (20).
        Collections.sort(groups);

        ctr = 0;
        // Total members of the groups the second pass will visit, the denominator for progress 50
        // to 100.
        int totalCapped = 0;
        for (int i = 0; i < groups.size() && i < 500; i++) {
            StringGroup strGroup = groups.get(i);
            totalCapped += strGroup.occurrences.size();
        }

        HeapDumpSetCollection result = new HeapDumpSetCollection();
        for (int i = 0; i < groups.size() && i < 500; i++) {
            StringGroup strGroup = groups.get(i);
            if (strGroup.occurrences.size() <= 1) {
                continue;
            }

            // Splits the candidate group by actual text, since equal checksum, length and hash do
            // not prove equal contents.
            Map<StringKey, IdTree> hashMap = new HashMap<StringKey, IdTree>();
            for (IntIterator iter = strGroup.occurrences.iterator(); iter.hasNext();) {
                analysis.reportProgress(ProgressStage.CREATING_DATA_SET, 50 + 50 * ++ctr / totalCapped);
                int oid = iter.next();

                // Get the string
                String strRef;
                // Same layout choice as in the first pass, because the field indices are fixed
                // once found.
                if (countIdx > -1 && offsetIdx > -1) {
                    ReferenceNode node = (ReferenceNode) analysis.loadItem(oid);
                    int offset = (Integer) node.getData().get(offsetIdx);
                    int stringId = ((Long) node.getData().get(valueIdx)).intValue();
                    InstanceObject strOverhang = (InstanceObject) analysis.getObjectAt(stringId, null);
                    // strGroup.hash is used as the number of chars to read from offset.
                    strRef = new String(strOverhang.getChars(offset, strGroup.hash));
                } else {
                    int valueId = findValueIndex(oid);
                    InstanceObject strOverhang = (InstanceObject) analysis.getObjectAt(valueId, null);
                    // A coder of 0 or more means a byte array, decoded by bytesToString; -1 means
                    // the value is read as chars.
                    int coder = coderOf(oid, strOverhang, coderIdx);
                    strRef = coder >= 0 ? bytesToString(strOverhang, coder, strGroup.hash) : new String(strOverhang.getChars(0, strGroup.hash));
                }

                // When hash differs from length, only hash elements were read and the key is
                // marked as a prefix of that size; otherwise -1 marks the whole string.
                StringKey key = new StringKey(strRef, strGroup.hash != strGroup.length ? strGroup.hash : -1);
                IdTree idTree = hashMap.get(key);
                if (idTree == null) {
                    idTree = new IdTree();
                    hashMap.put(key, idTree);
                }
                idTree.add(oid);
            }

            for (Map.Entry<StringKey, IdTree> entry : hashMap.entrySet()) {
                IdTree oids = entry.getValue();
                // Only texts shared by two or more String objects become result entries.
                if (oids.size() > 1) {
                    ObjectIdSet stringSet = analysis.createPage(false);
                    for (IntIterator iter = oids.iterator(); iter.hasNext();) {
                        int oid = iter.next();
                        HeapEntry heapEntry = analysis.getItemData(oid);
                        stringSet.addRecord(heapEntry, oid);
                    }
                    // The entry's heap size is set to the length of its description, which the
                    // sort below multiplies by the instance count.
                    result.addEntry(entry.getKey().describe(), stringSet)
                            .setHeapSize(entry.getKey().describe().length());
                }
            }

        }

        if (result.getEntries().size() == 0) {
            result.setEmptyMessage("No duplicate Strings in this set.");
        }
        // Marks the result as capped when groups beyond the first 500 were not processed.
        result.setCapped(groups.size() > 500);
        // Sorts entries by instance count times heap size, largest first; e.g. a 5-char string
        // held by 4 objects (20) comes before a 3-char string held by 6 (18).
        Collections.sort(result.getEntries(), new Comparator() {
            public int compareEntries(HeapDumpSetCollection.HeapDumpSetEntry e1, HeapDumpSetCollection.HeapDumpSetEntry e2) {
                return e2.getData().getInstanceCount() * (int) e2.getHeapSize() - e1.getData().getInstanceCount() * (int) e1.getHeapSize();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((HeapDumpSetCollection.HeapDumpSetEntry) o1, (HeapDumpSetCollection.HeapDumpSetEntry) o2);
            }
        });
        result.configureGrouping("Duplicate String", "String Length", false);
        return result;
    }

    /**
     * Keeps only the first outgoing reference of the String; returning false stops the visit, and
     * -1 is returned when no reference is reported.
     */
    private int findValueIndex(int oid) throws IOException {
        matchedIndex[0] = -1;
        analysis.visitOutgoing(oid, new ReferenceVisitor() {
            @Override
            public boolean visit(int referencedOid, int fieldIdx, boolean isStatic) throws IOException {
                matchedIndex[0] = referencedOid;
                return false;
            }
        });
        return matchedIndex[0];
    }

    /**
     * Adds oid to the group keyed by the checksum of count elements from offset, the count and
     * writeElement's return value, creating that group on first sight.
     */
    private void recordString(ChecksumOutputStream cos,
                              VersionedDataOutput writer,
                              Map<StringGroup, StringGroup> keyMap,
                              StringGroup helper,
                              int oid,
                              int count,
                              int offset,
                              InstanceObject strOverhang) throws IOException {
        // Resetting first keeps earlier strings' bytes out of this checksum.
        cos.reset();
        int hash = (int) strOverhang.writeElement(writer, offset, count);
        int checksum = (int) cos.getChecksum();

        // The helper serves only as a probe; a fresh StringGroup is stored so later resets of the
        // helper cannot change a key already in the map.
        StringGroup strGroup = keyMap.get(helper.reset(checksum, count, hash));
        if (strGroup == null) {
            strGroup = new StringGroup(checksum, count, hash);
            keyMap.put(strGroup, strGroup);
        }
        strGroup.addOccurrence(oid);
    }

    /**
     * Strings since JDK 9 hold a byte[] and a coder field (0 Latin-1, 1 UTF-16); -1 for a char[]
     * value.
     */
    private int coderOf(int oid, InstanceObject value, int coderIdx) throws IOException {
        // Char arrays carry no coder, so -1 tells callers to read chars.
        if (value.getValueType() != HeapValueType.BYTE_ARRAY) {
            return -1;
        }
        // Loads the String instance to read its coder; a missing field index or a non-Byte value
        // falls back to 0, i.e. Latin-1.
        Object coder = coderIdx == -1 ? null : ((ReferenceNode) analysis.loadItem(oid)).getData().get(coderIdx);
        return coder instanceof Byte ? (Byte) coder : 0;
    }

    private String bytesToString(InstanceObject value, int coder, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        value.writeElement(new VersionedDataOutput(new DataOutputStream(bytes), analysis.getDumpIdSize()), 0, count);
        // Coder 1 decodes two bytes per char as UTF-16LE; any other coder decodes one byte per
        // char as ISO-8859-1.
        return new String(bytes.toByteArray(), coder == 1 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns the cached fieldIdx unless it is -1; the position found indexes
     * ReferenceNode.getData(), so it relies on getAllFields listing fields in the same order as
     * that data.
     */
    private static int findFieldIndex(int fieldIdx, ClassData classElem, String name) {
        if (fieldIdx == -1) {
            ArrayList<Field2> fields = classElem.getAllFields();
            for (int i = 0; i < fields.size(); i++) {
                Field2 field = fields.get(i);
                if (field.getName().equals(name)) {
                    return i;
                }
            }
        }
        return fieldIdx;
    }


    /**
     * Result key for the second pass: the text plus prefixLength, where -1 means the whole string,
     * and both parts take part in equality.
     */
    private static class StringKey {
        private String string;
        private int prefixLength;

        private StringKey(String string, int prefixLength) {
            this.string = string;
            this.prefixLength = prefixLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            StringKey stringKey = (StringKey) o;
            if (prefixLength != stringKey.prefixLength) {
                return false;
            }
            if (string != null ? !string.equals(stringKey.string) : stringKey.string != null) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = string != null ? string.hashCode() : 0;
            result = 31 * result + prefixLength;
            return result;
        }

        /**
         * E.g. prefixLength 3 and text abc give: first 3 chars of "abc".
         */
        public String describe() {
            return prefixLength == -1 ? string : "first " + prefixLength + " chars of \"" + string + "\"";
        }

    }

    /**
     * Candidate key for the first pass: the field named offset holds the Adler32 checksum, length
     * the element count and hash the value writeElement returned; equals and hashCode use all
     * three.
     */
    private static class StringGroup implements Comparable {
        int offset;
        int length;
        private int hash;

        /**
         * Object ids of every String whose elements produced this key.
         */
        IdTree occurrences = new IdTree(1);

        private StringGroup(int offset, int length, int hash) {
            this.offset = offset;
            this.length = length;
            this.hash = hash;
        }

        public StringGroup() {
        }

        /**
         * Returns this so a probe can be reset and passed to Map.get in one expression.
         */
        public StringGroup reset(int offset, int length, int hash) {
            this.offset = offset;
            this.length = length;
            this.hash = hash;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            StringGroup stringGroup = (StringGroup) o;
            if (offset != stringGroup.offset) {
                return false;
            }
            if (length != stringGroup.length) {
                return false;
            }
            if (hash != stringGroup.hash) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = offset;
            result = 31 * result + length;
            result = 31 * result + hash;
            return result;
        }

        public void addOccurrence(int oid) {
            occurrences.add(oid);
        }
        
        /**
         * Negative when this group saves more (length times members), so natural ordering puts the
         * largest savings first.
         */
        public int compareSavings(StringGroup strGroup) {
            return strGroup.length * strGroup.occurrences.size() - length * occurrences.size();
        }

        @Override
        public int compareTo(Object o) {
            return compareSavings((StringGroup) o);
        }
    }

}
