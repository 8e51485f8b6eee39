/*
 * Runs one heap inspection: it fetches the object set named by the request's kind, dispatches on
 * the request type to a grouping class or to one of three local scans, and returns the result as
 * ProfilingData. Each branch casts the request to the subclass its type implies, so a mismatched
 * request fails with ClassCastException. An OutOfMemoryError raised by any inspection is caught
 * and turned into a HeapDumpSetCollection built with true. The local scans share one pattern:
 * iterate the set, report progress from 0 to 100, filter by record type, then collect.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.heap.PrimitiveType;
import com.zendeno.core.a.d.query.grouping.CustomGroupingRequest;
import com.zendeno.core.a.d.query.grouping.DerivedInstancesRequest;
import com.zendeno.core.a.d.query.grouping.DuplicateArraysRequest;
import com.zendeno.core.a.d.query.grouping.DuplicateWrapperRequest;
import com.zendeno.core.a.d.query.grouping.InspectionRequest;
import com.zendeno.core.a.d.query.grouping.ThresholdRequest;
import com.zendeno.core.a.d.query.grouping.WeaklyReferencedRequest;
import com.zendeno.core.a.d.query.grouping.ZeroLengthArraysRequest;
import com.zendeno.core.util.collections.IntIterator;

import java.io.IOException;

public class InspectionRunner {

    private HeapAnalysisSession analysis;

    public InspectionRunner(HeapAnalysisSession analysis) {
        this.analysis = analysis;
    }

    /**
     * For the ThresholdRequest types, getIndex supplies the threshold or the minimum string
     * length.
     */
    public ProfilingData runInspection(InspectionRequest request) throws IOException {
        try {

            ObjectIdSet oidSet = analysis.getPage(request.getKind());
            switch (request.getType()) {
                case SELF_REFERENCING_OBJECTS:
                    return new ReferenceAnalyzer(analysis).buildSelfReferenceReport(oidSet);
                case RETAINED_BY_INNER_CLASS:
                    return new ReferenceAnalyzer(analysis).buildInnerClassReport(oidSet);
                case MANY_INCOMING_REFERENCES:
                    return new ReferenceAnalyzer(analysis).buildIncomingReport(oidSet);
                case DUPLICATE_PRIMITIVE_WRAPPERS:
                    return findDuplicateWrappers(oidSet, ((DuplicateWrapperRequest) request).getWrappers());
                case CUSTOM_GROUPING:
                    return new ScriptGrouping(analysis).customGroups(oidSet, (CustomGroupingRequest) request);
                case ZERO_LENGTH_ARRAYS:
                    return findZeroLengthArrays(oidSet, ((ZeroLengthArraysRequest) request).getGroup());
                case SPARSE_ARRAYS:
                    return findSparseArrays(oidSet, ((ThresholdRequest) request).getIndex());
                case HASH_MAP_DISTRIBUTION:
                    return new HashMapDistributionInspection(analysis).findHashMaps(oidSet, ((ThresholdRequest) request).getIndex());
                case DUPLICATE_STRINGS:
                    return new DuplicateStringsInspection(analysis).findDuplicateStrings(oidSet, ((ThresholdRequest) request).getIndex());
                case WEAKLY_REFERENCED:
                    return new ReferrerGrouping(analysis).referencedBy(oidSet, ((WeaklyReferencedRequest) request).getWeakRefs());
                case NULL_FIELDS:
                    return new NullFieldAnalyzer(analysis).buildNullFieldsReport(oidSet);
                case DUPLICATE_ARRAYS:
                    return new DuplicateArrayGrouping(analysis).duplicateArrays(oidSet, (DuplicateArraysRequest) request);
                case DUPLICATE_CLASSES:
                    return new ClassGrouping(analysis).duplicateClasses(oidSet);
                case CLASS_LOADER_GROUPING:
                    return new ClassGrouping(analysis).byClassLoader(oidSet);
                case DERIVED_INSTANCES:
                    return new ClassGrouping(analysis).instancesOfSubclass(oidSet, ((DerivedInstancesRequest) request).getName());
            }
            // Reached for any type without a case above; the same text is printed and also
            // returned as the result message.
            System.out.println("inspection " + request.getType() + " not implemented yet.");
            return new HeapDumpSetCollection("inspection " + request.getType() + " not implemented yet.");

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new HeapDumpSetCollection(true);
        }
    }

    /**
     * Collects arrays of the given value type that have no elements into a new page; an empty page
     * yields a message naming the type.
     */
    private ProfilingData findZeroLengthArrays(ObjectIdSet oidSet, final HeapValueType type) throws IOException {
        final ObjectIdSet resultSet = analysis.createPage(false);
        int totalCount = oidSet.size();
        long ctr = 0;
        for (IntIterator iter = oidSet.iterator(); iter.hasNext();) {
            // ctr is long, so 100 * ctr is computed in long; e.g. object 3 of 4 reports 75.
            analysis.reportProgress(ProgressStage.CREATING_DATA_SET, 100 * ++ctr / totalCount);

            int oid = iter.next();
            RecordInfo data = analysis.getItemData(oid);
            // getOffset() is checked before getObjectAt, so records above 64 are skipped without
            // loading the array.
            if (data.getValueType() == type && data.getOffset() <= 64) {
                InstanceObject array = (InstanceObject) analysis.getObjectAt(oid, null);
                if (array.getElementCount() == 0) {
                    resultSet.addRecord(data, oid);
                }
            }
        }
        if (resultSet.size() == 0) {
            return new HeapDumpSetCollection("There are no zero-length " + type.getTypeName() + " in this set.");
        }
        return new HeapDumpSetData(resultSet);

    }

    /**
     * Buckets each object array of at least threshold elements by its percentage of null entries.
     */
    private ProfilingData findSparseArrays(ObjectIdSet oidSet, int threshold) throws IOException {
        PercentBuckets collisionBuckets = new PercentBuckets(29L, analysis, true);
        final int nullsCount[] = new int[1];
        int totalCount = oidSet.size();
        long ctr = 0;
        for (IntIterator iter = oidSet.iterator(); iter.hasNext();) {
            analysis.reportProgress(ProgressStage.CREATING_DATA_SET, 100 * ++ctr / totalCount);

            int oid = iter.next();
            HeapEntry data = analysis.getItemData(oid);
            if (data.getValueType() == HeapValueType.OBJECT_ARRAY) {
                // Reset for each array, because the visitor passed to getObjectAt adds to it while
                // that array is read.
                nullsCount[0] = 0;

                InstanceObject array = (InstanceObject) analysis.getObjectAt(oid, new RecordVisitor() {
                    @Override
                    public void writeValue(HeapItem item, int arrayElementId) throws IOException {
                    }

                    @Override
                    public void writeEntry(HeapItem item, long value, boolean isObjectReference, int arrayIndex) throws IOException {
                        // Counts entries whose value is non-zero; the caller subtracts this from
                        // the length to get the null entries.
                        if (value != 0) {
                            nullsCount[0]++;
                        }
                    }

                    @Override
                    public boolean accepts(HeapValueType type) {
                        return true;
                    }
                });
                int arrayLength = array.getElementCount();
                // The length is known once the array is loaded; skips empty arrays to avoid
                // dividing by zero.
                if (arrayLength >= threshold && arrayLength > 0) {
                    // E.g. a 10-element array with 3 non-zero entries gives (10 - 3) * 100 / 10 =
                    // 70, grouped as 70 - 79%.
                    collisionBuckets.addReferenceTo(data, oid, (arrayLength - nullsCount[0]) * 100 / arrayLength);
                }
            }
        }
        if (collisionBuckets.isEmpty()) {
            return new HeapDumpSetCollection("No arrays with more than 30% null entries in this set.");
        }
        return collisionBuckets.buildResult("null entries", "Sparse Arrays");
    }

    /**
     * Groups wrapper objects of the chosen primitive type by their value; like the duplicate
     * strings scan, it needs ids to be in use.
     */
    private ProfilingData findDuplicateWrappers(ObjectIdSet oidSet, PrimitiveType wrapperType) throws IOException {
        if (!analysis.isUsingIds()) {
            return new HeapDumpSetCollection("Primitive data is not available for this heap dump.");
        }

        // Only instances whose class name is java.lang. followed by the type's display name are
        // considered.
        String typeName = "java.lang." + wrapperType.getDisplayName();
        KeyedGrouping grouping = new KeyedGrouping(analysis, 2);
        int totalCount = oidSet.size();
        long ctr = 0;

        for (IntIterator iter = oidSet.iterator(); iter.hasNext();) {
            analysis.reportProgress(ProgressStage.CREATING_DATA_SET, 100 * ++ctr / totalCount);

            int oid = iter.next();
            HeapEntry data = analysis.getItemData(oid);
            if (data.getInfo() != null && data.getValueType() == HeapValueType.INSTANCE_OF_CLASS && data.getInfo().getName().equals(typeName)) {
                // The first entry of the instance's data is taken as the wrapped value; null
                // values are not grouped.
                Object value = analysis.getObjectAt(oid, null).getData().get(0);
                if (value != null) {
                    grouping.addObjectTo(data, oid, value);
                }
            }
        }
        if (grouping.isEmpty()) {
            return new HeapDumpSetCollection("There are no duplicate " + wrapperType.getDisplayName() + " wrappers in this set.");
        }
        return grouping.toFilteredResult("", "Wrapper Values");
    }

}
