/*
 * Reads array records in four layouts: a packed primitive array whose type and size code sit in
 * the tag byte, a primitive array with its own flags byte, and object arrays with or without a
 * trailing length int. Each layout fills the inherited address, class id, length and recordOffset
 * fields, decodes addresses through PhdSnapshot, and reports the array to the visitor, followed
 * for object arrays by each element.
 */
package com.zendeno.core.heapdump.phd.records;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.d.phd.PhdSnapshot;

import java.io.IOException;

public class PhdArrayRecord
  extends InstanceObject
{
  private int arrayLength;
  
  public PhdArrayRecord()
  {
    super(null, null);
    this.flagged = false;
  }
  
  @Override
  public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode scanMode, RecordVisitor visitor, boolean dead, RecordReader.ReadHeader header)
    throws IOException
  {
    PhdSnapshot dumpSession = (PhdSnapshot)session;
    this.reader = session.getHeapIndex();
    int size;
    boolean compressed;
    if ((header.code & 0x20) > 0)
    {
      // Bits 2 to 4 of the tag give the element type and bits 0 and 1 give one size code for both
      // the address delta and the length; for example, tag 0x39 gives type 6, an int array, with a
      // short delta and a short length.
      int typeId = (header.code & 0x1C) >>> 2;
      setKind(arrayTypeFor(typeId));
      int dataSize = header.code & 0x3;
      this.objectId2 = dumpSession.readAddress(dataSize, true);
      this.length = ((int)dumpSession.readSized(dataSize));
      dumpSession.skipIdPadding(false);
      
      resolveClassAndSize(dumpSession);
      if (visitor != null) {
        visitor.writeValue(this, 0);
      }
    }
    else if (header.code == 5)
    {
      readObjectArray(visitor, dumpSession, false);
    }
    else if (header.code == 7)
    {
      // In the flags byte, bits 5 to 7 give the type, bit 4 selects wide values, and bit 1
      // requests padding.
      int flags = this.reader.readUnsignedByte();
      int typeId = (flags & 0xE0) >>> 5;
      setKind(arrayTypeFor(typeId));
      size = (flags & 0x10) >>> 4;
      // Wide values are longs with 8-byte pointers and ints otherwise, while narrow values are
      // single bytes.
      if (size == 1) {
        if (this.reader.getPointerSize() == 8) {
          size = 3;
        } else {
          size = 2;
        }
      }
      compressed = (flags & 0x2) > 0;
      this.objectId2 = dumpSession.readAddress(size, true);
      this.length = ((int)dumpSession.readSized(size));
      dumpSession.skipIdPadding(compressed);
      
      resolveClassAndSize(dumpSession);
      if (visitor != null) {
        visitor.writeValue(this, 0);
      }
    }
    else
    {
      // Any other tag is read as an object array that is followed by a trailing length int.
      readObjectArray(visitor, dumpSession, true);
    }
  }
  
  private void resolveClassAndSize(PhdSnapshot dumpSession)
  {
    this.classDesc = dumpSession.getClassForKind(getValueType());
    // objectId is set only when a class is known for the kind.
    if (this.classDesc != null) {
      this.objectId = this.classDesc.getAddress();
    }
    // The element bytes are aligned, then two pointers and 4 bytes are added, and the sum is
    // aligned again; for example, 10 ints contribute 40 bytes of data.
    this.recordOffset = ClassData.alignSize(ClassData.alignSize((long)this.length * getValueType().getElementSize()) + this.reader.getPointerSize() * 2 + 4L);
  }
  
  private void readObjectArray(RecordVisitor visitor, PhdSnapshot dumpSession, boolean precedingClassDump)
    throws IOException
  {
    setKind(HeapValueType.OBJECT_ARRAY);
    int flags = this.reader.readUnsignedByte();
    // Bits 6 and 7 give the address size code, bits 4 and 5 the element size code, and bit 1
    // requests padding.
    int size = (flags & 0xC0) >>> 6;
    int dataSize = (flags & 0x30) >>> 4;
    boolean compressed = (flags & 0x2) > 0;
    this.objectId2 = dumpSession.readAddress(size, true);
    // The raw class pointer names the component class, so it is turned into the id of its
    // synthetic array class, or 0 when the component is unknown.
    this.objectId = dumpSession.getArrayClass(this.reader.readPointer());
    dumpSession.skipIdPadding(compressed);
    this.length = this.reader.readInt();
    if (visitor == null)
    {
      // Each element takes 1 << dataSize bytes, so 100 elements with dataSize 2 skip 400 bytes.
      this.reader.skipBytes((1 << dataSize) * this.length);
    }
    else
    {
      if (precedingClassDump)
      {
        // the real array length follows the element data
        long position = this.reader.getPosition();
        this.reader.skipBytes((1 << dataSize) * this.length);
        this.arrayLength = this.reader.readInt();
        this.reader.setPosition(position);
      }
      else
      {
        this.arrayLength = this.length;
      }
      // For example, 10 elements with 8-byte pointers give (10 + 2) * 8 + 8 = 104 bytes before
      // alignment.
      this.recordOffset = ClassData.alignSize((long)(this.arrayLength + 2) * this.reader.getPointerSize() + 8L);
      
      visitor.writeValue(this, this.length);
      for (int i = 0; i < this.length; i++)
      {
        // Elements are decoded relative to the array's own address, and the base does not move.
        long elementId = dumpSession.readAddress(dataSize, false);
        
        visitor.writeEntry(this, elementId, false, -1);
      }
    }
    // The trailing length is skipped on both paths, so the reader ends at the next record.
    if (precedingClassDump) {
      this.reader.skipBytes(4);
    }
  }
  
  private static HeapValueType arrayTypeFor(int typeId)
    throws IOException
  {
    HeapValueType arrayType;
    switch (typeId)
    {
    case 0: 
      arrayType = HeapValueType.BOOLEAN_ARRAY;
      break;
    case 1: 
      arrayType = HeapValueType.CHAR_ARRAY;
      break;
    case 4: 
      arrayType = HeapValueType.BYTE_ARRAY;
      break;
    case 5: 
      arrayType = HeapValueType.SHORT_ARRAY;
      break;
    case 6: 
      arrayType = HeapValueType.INT_ARRAY;
      break;
    case 7: 
      arrayType = HeapValueType.LONG_ARRAY;
      break;
    case 2: 
      arrayType = HeapValueType.FLOAT_ARRAY;
      break;
    case 3: 
      arrayType = HeapValueType.DOUBLE_ARRAY;
      break;
    default: 
      throw new IOException("unknown type " + typeId);
    }
    return arrayType;
  }
  
  @Override
  public long writeElement(ProfilingDataOutput dos, int size, long id)
    throws IOException
  {
    return -1L;
  }
  
  @Override
  public char[] getChars(int address, int se)
  {
    return null;
  }
  
  @Override
  protected void readItemData(DataReader dis, int version)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public boolean isTruncated()
  {
    return false;
  }
  
  @Override
  public int getSize()
  {
    // Object arrays report arrayLength, which is the trailing length where one is present rather
    // than the number of element slots read.
    if (this.kind == HeapValueType.OBJECT_ARRAY) {
      return this.arrayLength;
    }
    return super.getSize();
  }
}
