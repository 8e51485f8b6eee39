package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Summary of the instances of a single class or array class: instance count and shallow size.
 */
public class ClassSummary extends HeapItemClass implements HeapValue, Cloneable {
	/**
	 * Group label used in place of a package name for classes without a dot in their name and for
	 * object arrays of such classes.
	 */
	protected static final String DEFAULT_PACKAGE_NAME = "[default package]";
	protected static final String PRIMITIVE_ARRAYS_NAME = "[primitive arrays]";

	/**
	 * Merges two sets of class summaries. If a {@link ConcurrentModificationException} occurs while doing the
	 * merge, the whole merge is repeated.
	 *
	 * @param set1 can be <code>null</code>
	 * @param set2 can be <code>null</code>
	 *
	 * @return <code>null</code> if one of the passed sets was <code>null</code>
	 */
	public static Set<ClassSummary> mergeSets(Set<ClassSummary> set1, Set<ClassSummary> set2) {
		// A null input yields null rather than the other set, so callers must treat null as "no
		// data".
		if (set1 == null || set2 == null)
			return null;

		HashSet<ClassSummary> mergedSet;
		// The map is keyed by the summary itself, so entries merge only where ClassSummary
		// equality holds.
		Map<ClassSummary, ClassSummary> map = new HashMap<>(set1.size() + 1);
		boolean readsConsistent = false;
		// The map is cleared at the start of each attempt, so entries from a failed pass do not
		// carry over.
		do {
			try {
				map.clear();
				for (ClassSummary classStat : set1) {
					map.put(classStat, classStat);
				}
				for (ClassSummary classStat : set2) {
					ClassSummary oldClassStats = map.get(classStat);
					if (oldClassStats != null)
						classStat = classStat.mergeWith(oldClassStats);
					map.put(classStat, classStat);
				}
				readsConsistent = true;
			} catch (ConcurrentModificationException e) {
				// loop again
			}
			// Built on every pass, but only the one from the last, consistent pass is returned.
			mergedSet = new HashSet<>(map.values());
		} while (!readsConsistent);

		return mergedSet;
	}

	public ClassSummary() {}

	public ClassSummary(DataInput input, HeapAnalysisSession session) throws IOException {
		// Kind is read as an int code followed by an 8-byte id, matching the 4 + 8 bytes skipped
		// by skipHeader.
		kind = HeapValueType.fromCode(input.readInt());
		// Ids in the stream are global; they are stored as local addresses and turned back in
		// write.
		objectId = session.toLocalAddress(input.readLong());
	}

	/**
	 * Skips class description item header (kind and id).
	 */
	static public void skipHeader(DataInput input) throws IOException {
		// 4 bytes of kind code plus 8 bytes of class id.
		input.skipBytes(4 + 8);
	}

	public ClassSummary(HeapValueType itemType, Long classId) {
		super(itemType, classId);
	}

	public ClassSummary(HeapValueType itemType, Long classId, long instanceCount, long shallowSize) {
		super(itemType, classId);
		this.instanceCount = instanceCount;
		this.shallowSize = shallowSize;
	}

	public static boolean isPrimitiveArraysName(String name) {
		return PRIMITIVE_ARRAYS_NAME.equals(name);
	}

	public static boolean isDefaultPackageName(String name) {
		return DEFAULT_PACKAGE_NAME.equals(name);
	}

	@Override
	public long getInstanceCount() {
		return instanceCount;
	}

	@Override
	public long getShallowSize() {
		return shallowSize;
	}

	public void setInstanceCount(long instanceCount) {
		this.instanceCount = instanceCount;
	}

	public void setShallowSize(long shallowSize) {
		this.shallowSize = shallowSize;
	}

	/**
	 * Counts one instance and adds its size to the shallow total.
	 */
	public void addInstance(long size) {
		instanceCount++;
		shallowSize += size;
	}

	public long getExtraSize() {
		return extraSize;
	}

	public void setExtraSize(long extraSize) {
		this.extraSize = extraSize;
	}

	/**
	 * Merge two class statistics items into one object.
	 *
	 * @param classStat the second instance of the same class
	 *
	 * @return a new {@link ClassSummary} which holds the merged data
	 */
	public ClassSummary mergeWith(ClassSummary classStat) {
		// The copy keeps kind, id and extraSize of this object; only count and size are summed.
		ClassSummary mergedClassStats = copy();
		mergedClassStats.instanceCount = this.instanceCount + classStat.instanceCount;
		mergedClassStats.shallowSize = this.shallowSize + classStat.shallowSize;
		return mergedClassStats;
	}

	/**
	 * Absorb a second instance of the same class into this one.
	 *
	 * @param classStat the second instance of the same class
	 */
	public void absorb(ClassSummary classStat) {
		// Unlike mergeWith, this changes this object in place and leaves the argument as it is.
		this.instanceCount += classStat.instanceCount;
		this.shallowSize += classStat.shallowSize;
	}

	@Override
	public void write(ProfilingDataOutput out, int dumpStateId) throws IOException {
		super.write(out, dumpStateId);
		out.writeLong(instanceCount);
		out.writeLong(shallowSize);
	}

	@Override
	public void read(DataReader input, int dumpStateId) throws IOException {
		super.read(input, dumpStateId);

		// These two longs follow the base class fields in the stream.
		instanceCount = input.readLong();
		shallowSize = input.readLong();
	}

	/**
	 * @return a copy of this object.
	 */
	public final ClassSummary copy() {
		ClassSummary newCs = null;
		try {
			// A failed clone returns null after printing the trace.
			newCs = (ClassSummary) super.clone();
		} catch (CloneNotSupportedException e) {
			// will not happen
			e.printStackTrace();
		}
		return newCs;
	}

	public void write(DataOutput output, HeapAnalysisSession session) throws IOException {
		output.writeInt(kind.getCode());
		// Written in the same order and widths the DataInput constructor reads.
		output.writeLong(session.toGlobalAddress(objectId));
	}

	public void fillProperties(Map<String,String> properties) {
		properties.put("name", getName(null));
		properties.put("count", String.valueOf(instanceCount));
		properties.put("sizeBytes", String.valueOf(shallowSize));
	}

	/**
	 * Computes the shallowSize from the instanceCount and the given size per instance.
	 */
	public void computeShallowSize(int instanceSize) {
		// The int size is widened to long before multiplying, e.g. 1,000,000 instances of 24 bytes
		// give 24,000,000.
		this.shallowSize = this.instanceCount * instanceSize;
	}

	/**
	 * @return true if the value type is a primitive array type
	 */
	public boolean hasArrayType() {
		return getValueType() != null && getValueType().isArray();
	}

	public ComponentType getReferenceKind(ObjectLookup <ClassData>classLookup) {
		ClassData data = classLookup.get(getObjectId());
		return data != null ? data.getKind() : ComponentType.NONE;
	}


	/**
	 * @param classLookup lookup for the class data
	 *
	 * @return the package name of the class
	 */
	protected String computeName(ObjectLookup <ClassData>classLookup) {
		final ClassData classInfoItem = classLookup.get(objectId);

		if (classInfoItem != null) {
			String className = classInfoItem.getName();

			// Array names can hold dots, so "[Ljava.lang.String;" gives "java.lang" after the
			// prefix is cut below.
			int lastDot = className.lastIndexOf('.');
			if (lastDot == -1) {
				// Plain classes and object arrays without a package count as the default package;
				// other bracket names are primitive arrays.
				if (className.contains("[L") || className.indexOf('[') == -1)
					return DEFAULT_PACKAGE_NAME;
				return PRIMITIVE_ARRAYS_NAME;
			}

			String packageName = className.substring(0, lastDot);

			// Finds the last object-array prefix so any leading dimensions are dropped along with
			// it.
			int lastSemicolon = packageName.lastIndexOf("[L");
			if (lastSemicolon == -1)
				return packageName;

			return packageName.substring(lastSemicolon + 2);
		}
		else
			return PRIMITIVE_ARRAYS_NAME;
	}

	public Collection<Long> getClassIds() {
		return Collections.singleton(objectId);
	}

	public Collection<HeapValueType> getLoaders() {
		return Collections.singleton(getValueType());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	private long instanceCount,
				 shallowSize,
				 extraSize;
}
