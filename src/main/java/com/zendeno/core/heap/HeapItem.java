/*
 * Abstract base for a heap dump record that carries its object id, record position and size, and a
 * class lookup. getInfo resolves the class descriptor through the lookup and caches it until
 * setClassLookup resets it. getData fills the item's value list lazily: it seeks the reader to
 * offset and lets the subclass's readItemData parse the record, so setReader and offset must be
 * set before the first call unless setNoData(true) was used. Equality and hashing depend on
 * objectId2 alone.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.decode.RecordReader.ReadHeader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base class for all HeapItemDumpXXX.
 */
public abstract class HeapItem extends HeapItemClass implements RecordInfo, Cloneable {

	/**
	 * Maximum length of a string value before it is truncated.
	 */
	private static final int MAX_STRING_LENGTH = 10_000;

	/**
	 * Copies the shared state from copyFrom through the superclass and keeps classLookup for later
	 * descriptor lookups; the empty list is replaced on the first getData.
	 */
	public HeapItem(ObjectLookup <ClassData>classLookup, HeapItemClass copyFrom) {
		super(copyFrom);
		this.classLookup = classLookup;

		this.data = new ArrayList<Object>();
	}

	/**
	 * Called by getData after the reader has been moved to offset; implementations append the
	 * parsed values to data, using idSize as the width of ids.
	 */
	protected abstract void readItemData(DataReader input, int idSize) throws IOException;

	public abstract void load(
		HeapAnalysisSession session, HeapAnalysisSession.ScanMode scanMode, RecordVisitor recordVisitor,
		boolean quick, ReadHeader readHeader) throws IOException;

	/**
	 * get the more readable name
	 */
	public abstract String describe(EntryKey at);

	/**
	 * @param includeHidden true to follow hidden field links
	 */
	public abstract ReferenceSet getReferencesList(EntryKey keys, boolean includeHidden);

	public abstract ReferenceSet getReferencesFiltered(EntryKey classLookup, boolean followHiddenFields, boolean hideFieldsFormStrings);

	public abstract String describeWith(boolean b);

	public ClassData getClassDescriptorFor(EntryKey lookup) {
		return this.classDesc;
	}

	/**
	 * Sets the class lookup and resets the cached class descriptor and the retained size.
	 *
	 * @param classLookup
	 */
	public void setClassLookup(ObjectLookup<ClassData> classLookup)  {
		this.classLookup = classLookup;
		// Clearing the cached descriptor makes the next getInfo resolve it again against the new
		// lookup.
		classDesc = null;

		retainedSize = 0;
	}

	@Override
	public long getLength() {
		return objectId2;
	}

	public void setObjectId(long objectId) {
		this.objectId2 = objectId;
	}

	@Override
	public ClassData getInfo() {
		// Only a non-null result is cached, so while the lookup has no entry the lookup is
		// repeated on every call.
		if (this.classDesc == null ) {
			this.classDesc = classLookup.get(getObjectId());
		}

		return this.classDesc;
	}

	/**
	 * @return the data
	 */
	public ArrayList<Object> getData() {
		if (!dataLoaded) {
			if (noData)
				throw new UnsupportedOperationException("this heap item has no data");
			// The flag is set before reading, so a read that throws is not retried on later calls.
			dataLoaded = true;
			try {
				// readItemData reads from the reader's current position, so the reader is moved to
				// this item's offset first.
				reader.setPosition(offset);
				data = new ArrayList<Object>();
				readItemData(reader, reader.getContext().getIdSize());
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return data;
	}

	/**
	 * @return the retainedSize
	 */
	public long getRetainedSize() {
		return retainedSize;
	}

	@Override
	public long getOffset() {
		return this.recordOffset;
	}

	@Override
	public int getSize() {
		return this.recordSize;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * Returns the name as it appears in the list.
	 */
	public String getDisplayName() {
		return getName(classLookup);
	}

	/**
	 * @return the stringValue
	 */
	public String getStringValue() {
		return stringValue;
	}

	/**
	 * @param s can be <code>null</code>
	 */
	public void setStringValue(String s) {
		if (s == null)
			stringValue = "";
		else {
			// Example: a 12,000-character string keeps its first 9,997 characters plus "...",
			// 10,000 in all, and is then wrapped in double quotes; null becomes an empty string
			// with no quotes.
			if (s.length() > MAX_STRING_LENGTH)
				s = s.substring(0,  MAX_STRING_LENGTH - 3) + "...";
			stringValue = "\"" + s + "\"";
		}
	}

	public boolean isDetached() {
		return false;
	}

	/**
	 * Checks whether the concrete class of the instance is <i>exactly</i> java.lang.String.
	 *
	 * @return true if it is java.lang.String
	 */
	public boolean isStringInstance() {
		// If the class cannot be resolved, getInfo returns null and the name check throws
		// NullPointerException.
		return getValueType() == HeapValueType.INSTANCE_OF_CLASS && getInfo().getName().equals("java.lang.String");
	}

	/**
	 * @return the depth
	 */
	@Override
	public int getCount() {
		return depth;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof HeapItem) {
			return ((HeapItem) obj).objectId2 == objectId2;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of the id together, matching equals, which compares
		// objectId2 only.
		return (int)(objectId2 ^ (objectId2 >>> 32));
	}

	public void setRetainedSize(long size) {
		this.retainedSize = size;
	}

	public void setNoData(boolean noData) {
		this.noData = noData;
	}

	public boolean isNoData() {
		return noData;
	}

	public int getArrayLength() {
		// The id is narrowed to int for the context lookup, so only its low 32 bits select the
		// entry.
		return reader.getContext().getCount((int) objectId2);
	}

	/**
	 * @return true if this item has referrers.
	 */
	public boolean hasReferrers() {
		// True when the context records a size greater than zero for this id.
		return reader.getContext().getItemSize((int) objectId2) > 0;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "HeapItemDump{" +
				"type=" + kind +
				", classDesc=" + classDesc +
				", id=" + objectId2 +
				'}';
	}

	public void setReader(AbstractDataReader reader) {
		this.reader = reader;
	}

	/**
	 * @return the number of visible references
	 */
	public int countVisibleReferences() {
		int res = 0;
		// Only class objects and plain instances count anything; for a class the static fields of
		// object type are counted, for an instance all fields of object type, and every other kind
		// gives 0.
		switch (getValueType()) {
			case CONCRETE_CLASS:
				ClassData classDesc = this.getInfo();
				ArrayList<Field2> staticFieldRefs = classDesc.getStaticFields();
				if (staticFieldRefs != null) {
					for (Field2 fld : staticFieldRefs) {
						// Only fields that are object types are counted.
						if (fld.isObjectType())
							res++;
					}
				}
				break;
			case INSTANCE_OF_CLASS:
				classDesc = this.getInfo();
				ArrayList<Field2> fieldref = classDesc.getAllFields();
				if (fieldref != null) {
					for (Field2 fld : fieldref) {
						if (fld.isObjectType())
							res++;
					}
				}
				break;
		}
		return res;
	}

	@Override
	public Object clone() {
		Object res = null;
		try {
			// super.clone is shallow; the data list is copied so adding to the clone's list leaves
			// the original untouched, while reader, classDesc and classLookup stay shared.
			HeapItem clone = (HeapItem) super.clone();
			clone.data = new ArrayList<>(data);
			res = clone;
		} catch (CloneNotSupportedException e) {
			// will not happen
			e.printStackTrace();
		}

		return res;
	}

	protected long recordOffset;
	protected int recordSize;
	private boolean noData;

	/**
	 * Identity of the item for equals and hashCode and the index used for the reader context's
	 * counts and sizes.
	 */
	protected long objectId2;

	private String stringValue;

	protected long retainedSize;

	protected int depth;
	protected boolean flagged;
	/**
	 * Reader position of the item's value data used by getData; recordOffset is what getOffset
	 * reports.
	 */
	protected long offset;
	protected boolean dataLoaded = false;

	protected ArrayList<Object> data;

	protected AbstractDataReader reader;
	protected ClassData classDesc;
	protected ObjectLookup <ClassData>classLookup;
}
