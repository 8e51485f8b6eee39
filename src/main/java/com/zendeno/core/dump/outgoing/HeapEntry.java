/*
 * Holds one decoded record of an outgoing store and converts between records and HeapItem data.
 * The static write and sizeOf lay out the fields, read parses them back in the same order, and the
 * getters expose the result through RecordInfo. Which fields exist depends on the session's
 * hideSystemClasses and reachableOnly flags and on the value type, so writer and reader must see
 * the same flags.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.memory.Bits;

import java.io.DataOutput;
import java.io.IOException;

public class HeapEntry implements RecordInfo
{
	private HeapValueType type;
	private ClassData classRef;
	private int classId;
	private int size;
	private long sizeValue;
	private int id;
	private long position;
	private AbstractDataReader source;
	
	/**
	 * Field-by-field copy; OutgoingStore.get returns a shared entry that the next read overwrites,
	 * so keep a copy when the values must survive.
	 */
	public HeapEntry(HeapEntry copy)
	{
		type = copy.type;
		classRef = copy.classRef;
		classId = copy.classId;
		size = copy.size;
		sizeValue = copy.sizeValue;
		id = copy.id;
		position = copy.position;
		source = copy.source;
	}
	
	public HeapEntry(){
	}
	
	public HeapEntry(HeapValueType type)
	{
		super();
		this.type = type;
	}

	/**
	 * Parses from the reader's current position, which the caller sets past the record's leading
	 * int; afterwards position marks the first byte after the record, where any reference ints
	 * begin. An index of -1 yields null.
	 */
	RecordInfo read(HeapAnalysisSession context, AbstractDataReader reader, int entryIndex) throws IOException
	{
		source = reader;
		if(entryIndex == -1)
			return null;
		this.id = entryIndex;
		// When hideSystemClasses is off no count was written, so classId comes from the session's
		// last group instead.
		if(context.isHideSystemClasses())
			classId = reader.readInt();
		else
			classId = context.getLastGroup();
		if(context.isReachableOnly())
			size = reader.readInt();
		int classIndex = 0;
		if(type == HeapValueType.OBJECT_ARRAY || type == HeapValueType.INSTANCE_OF_CLASS || type == HeapValueType.CONCRETE_CLASS)
		{
			classIndex = reader.readInt();
			classRef = context.getClassByIndex(classIndex);
		}
		else
			classRef = context.getClassForKind(type);
		// Instances take their size from the class's instance size; other types carry an int
		// widened through Bits.shiftToLong with ID_SIZE, paired with write's Bits.shiftToInt.
		// Without a class, an error is printed and 24 is used.
		if(type != HeapValueType.INSTANCE_OF_CLASS)
			sizeValue = Bits.shiftToLong(reader.readInt(), HeapAnalysisSession.ID_SIZE);
		else if (classRef != null)
			sizeValue = classRef.getInstanceSize();
		else
		{
			System.err.println("ERROR: no class desc for id " + classIndex);
			sizeValue = 24L;
		}
		position = reader.getPosition();
		return this;
	}
	
	static void write(HeapItem data, DataOutput out, HeapAnalysisSession context) throws IOException 
	{
		if(context.isHideSystemClasses())
			out.writeInt(data.getCount());
		if(context.isReachableOnly())
			out.writeInt(data.getSize());
		HeapValueType type = data.getValueType();
		if(type == HeapValueType.OBJECT_ARRAY || type == HeapValueType.INSTANCE_OF_CLASS || type == HeapValueType.CONCRETE_CLASS)
			out.writeInt(context.getClassIndex(data.getInfo()));
		if(type != HeapValueType.INSTANCE_OF_CLASS)
			out.writeInt(Bits.shiftToInt(data.getOffset(), HeapAnalysisSession.ID_SIZE));
	}
	
	/**
	 * Byte length of the fields write emits, e.g. with both flags on, 12 for INSTANCE_OF_CLASS
	 * (count, size, class index) and 16 for OBJECT_ARRAY, which adds the offset int.
	 */
	public static int sizeOf(HeapAnalysisSession context, HeapValueType type)
	{
		int result = 0;
		if(context.isHideSystemClasses())
			result += 4;
		if(context.isReachableOnly())
			result += 4;
		if(type == HeapValueType.OBJECT_ARRAY || type == HeapValueType.INSTANCE_OF_CLASS || type == HeapValueType.CONCRETE_CLASS)
			result += 4;
		if(type != HeapValueType.INSTANCE_OF_CLASS)
			result += 4;
		return result;
	}

	@Override
	public HeapValueType getValueType()
	{
		return type;
	}

	@Override
	public ClassData getInfo()
	{
		return classRef;
	}

	@Override
	public int getCount()
	{
		return classId;
	}

	@Override
	public int getSize()
	{
		return size;
	}

	@Override
	public long getOffset()
	{
		return sizeValue;
	}

	@Override
	public long getLength()
	{
		return id;
	}
	
	public int getItemSize()
	{
		return source.getContext().getItemSize(id);
	}
	
	public int getId()
	{
		return id;
	}
}
