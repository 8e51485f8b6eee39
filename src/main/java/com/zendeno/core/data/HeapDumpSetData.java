/*
 * Summarizes a set of heap objects: the counts and byte sizes of instances and arrays, the number
 * of classes, an optional single class id or single array kind, and deep and retained sizes. Deep
 * and retained sizes stay at -1 until their setters are called. The summary fields are copied from
 * an ObjectIdSet, while readFrom fills a set of allocation ids and a failure flag from the stream.
 * It can also carry an existing analysis error and a backup file supplied at construction.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.session.AnalysisError;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.heap.HeapItemClass;
import com.zendeno.core.util.sets.AllocationIdSetFactory;
import com.zendeno.core.util.collections.sets.LongSet;

import java.io.File;
import java.io.IOException;

public class HeapDumpSetData extends ProfilingData {
    private int setNumber;
    private int instanceCount;
    private long instanceSize;
    private int classCount;
    private Long singleClassId;
    private int arrayCount;
    private long arraySize;
    private HeapItemClass singleArrayClass;
    /**
     * Both sizes hold -1 until setDeepSize or setRetainedSize replaces them.
     */
    private long deepSize = -1;
    private long retainedSize = -1;
    private AnalysisError existingAnalysisError;
    private File analysisBackupFile;
    private LongSet allocationIds;

    public HeapDumpSetData() {
    }

    public HeapDumpSetData(boolean z) {
        super(z);
    }

    /**
     * A null set is skipped, which leaves all counts and sizes at zero and both single-class
     * fields null.
     */
    public HeapDumpSetData(ObjectIdSet objectIdSet) {
        if (objectIdSet != null) {
            copyFrom(objectIdSet);
        }
    }

    public HeapDumpSetData(Throwable th) {
        super(th);
    }

    public HeapDumpSetData(String str) {
        super(str);
    }

    /**
     * Builds the summary first through the ObjectIdSet constructor, then attaches the error and
     * the file.
     */
    public HeapDumpSetData(ObjectIdSet objectIdSet, AnalysisError analysisError, File file) {
        this(objectIdSet);
        this.existingAnalysisError = analysisError;
        this.analysisBackupFile = file;
    }

    public void copyFrom(ObjectIdSet objectIdSet) {
        // setNumber takes the set's level value.
        this.setNumber = objectIdSet.getLevel();
        this.instanceCount = objectIdSet.getInstanceCount();
        this.instanceSize = objectIdSet.getInstanceSize();
        this.arrayCount = objectIdSet.getArrayCount();
        this.arraySize = objectIdSet.getArraySize();
        this.singleClassId = objectIdSet.getSingleClassId();
        this.singleArrayClass = objectIdSet.getUniformKind();
        // classCount is the size of the set's objects collection.
        this.classCount = objectIdSet.getObjects().size();
    }

    public long getDeepSize() {
        return this.deepSize;
    }

    public void setDeepSize(long j) {
        this.deepSize = j;
    }

    public void setRetainedSize(long j) {
        this.retainedSize = j;
    }

    public long getRetainedSize() {
        return this.retainedSize;
    }

    public int getSetNumber() {
        return this.setNumber;
    }

    /**
     * Both this and getAllObjectCount return instanceCount plus arrayCount, so 5 instances and 2
     * arrays give 7.
     */
    public int getObjectCount() {
        return this.instanceCount + this.arrayCount;
    }

    /**
     * The total is instanceSize plus arraySize. Deep and retained sizes are not included.
     */
    public long getTotalSize() {
        return this.instanceSize + this.arraySize;
    }

    public int getAllObjectCount() {
        return this.arrayCount + this.instanceCount;
    }

    public int getInstanceCount() {
        return this.instanceCount;
    }

    public long getInstanceSize() {
        return this.instanceSize;
    }

    public int getClassCount() {
        return this.classCount;
    }

    public boolean hasSingleClass() {
        // A null id and an id of 0 both count as having no single class.
        return this.singleClassId != null && this.singleClassId.longValue() != 0;
    }

    public Long getSingleClassId() {
        return this.singleClassId;
    }

    public int getArrayCount() {
        return this.arrayCount;
    }

    public long getArraySize() {
        return this.arraySize;
    }

    public boolean hasSingleArrayClass() {
        return this.singleArrayClass != null;
    }

    public HeapItemClass getSingleArrayClass() {
        return this.singleArrayClass;
    }

    public LongSet getAllocationIds() {
        return this.allocationIds;
    }

    public AnalysisError getExistingAnalysisError() {
        return this.existingAnalysisError;
    }

    public File getAnalysisBackupFile() {
        return this.analysisBackupFile;
    }

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        super.readFrom(dataReader, i);
        // The set implementation is chosen from the reader's options. Ids are then read as a
        // boolean-prefixed sequence: each true is followed by one id, and the first false ends the
        // sequence.
        this.allocationIds = AllocationIdSetFactory.createLongSet(dataReader.getOptions());
        while (dataReader.readBoolean()) {
            this.allocationIds.add(dataReader.readLongValue());
        }
        // The failure flag comes after the id list and overwrites the inherited failed field.
        this.failed = dataReader.readBoolean();
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public String toString() {
        return "HeapDumpSetData{setNumber=" + this.setNumber + ", instanceCount=" + this.instanceCount + ", instanceSize=" + this.instanceSize + ", classCount=" + this.classCount + ", singleClassId=" + this.singleClassId + ", arrayCount=" + this.arrayCount + ", arraySize=" + this.arraySize + ", singleArrayClass=" + this.singleArrayClass + ", deepSize=" + this.deepSize + ", retainedSize=" + this.retainedSize + ", error=" + this.failed + ", existingAnalysisError=" + this.existingAnalysisError + ", analysisBackupFile=" + this.analysisBackupFile + ", allocationIds=" + this.allocationIds + "} " + super.toString();
    }
}
