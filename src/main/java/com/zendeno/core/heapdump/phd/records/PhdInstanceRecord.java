/*
 * Reads object records in three forms chosen by the tag's high bits. Each form yields the object's
 * delta-coded address, its class pointer, a reference count and a reference size code, and the
 * references are then reported to the visitor or skipped.
 */
package com.zendeno.core.heapdump.phd.records;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ReferenceNode;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.d.phd.PhdSnapshot;

import java.io.IOException;

public class PhdInstanceRecord
  extends ReferenceNode
{
  public PhdInstanceRecord()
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
    
    boolean compressed;
    int referenceCount;
    int size;
    int dataSize;
    if ((header.code & 0x80) > 0)
    {
      // short form that reuses one of the recently read class pointers
      this.objectId = dumpSession.getRecentValue((header.code & 0x60) >>> 5);
      // For example, tag 0x9A selects ring slot 0, holds 3 references, uses a 1-byte address
      // delta, and stores each reference as an int.
      referenceCount = (header.code & 0x18) >>> 3;
      size = (header.code & 0x4) >>> 2;
      dataSize = header.code & 0x3;
      this.objectId2 = dumpSession.readAddress(size, true);
      dumpSession.skipIdPadding(false);
    }
    else if ((header.code & 0x40) > 0)
    {
      // In the medium form the count has three bits, so at most 7 references, and its class
      // pointer enters the ring for later short records.
      referenceCount = (header.code & 0x38) >>> 3;
      size = (header.code & 0x4) >>> 2;
      dataSize = header.code & 0x3;
      this.objectId2 = dumpSession.readAddress(size, true);
      this.objectId = dumpSession.readAndRecordPointer();
      dumpSession.skipIdPadding(false);
    }
    else
    {
      // The long form has its own flags byte, laid out like an object array's flags byte, and a
      // full int count.
      int flags = this.reader.readUnsignedByte();
      size = (flags & 0xC0) >>> 6;
      dataSize = (flags & 0x30) >>> 4;
      compressed = (flags & 0x2) > 0;
      this.objectId2 = dumpSession.readAddress(size, true);
      this.objectId = dumpSession.readAndRecordPointer();
      dumpSession.skipIdPadding(compressed);
      referenceCount = this.reader.readInt();
    }
    ClassData objectClass = getInfo();
    // When the class is known, its instance size serves as recordOffset.
    if (objectClass != null) {
      this.recordOffset = objectClass.getInstanceSize();
    }
    if (visitor == null)
    {
      this.reader.skipBytes((1 << dataSize) * referenceCount);
    }
    else
    {
      visitor.writeValue(this, referenceCount);
      for (int i = 0; i < referenceCount; i++)
      {
        // References are decoded relative to the object's address, and the base does not move.
        long elementId = dumpSession.readAddress(dataSize, false);
        
        visitor.writeEntry(this, elementId, false, -1);
      }
    }
  }
  
  @Override
  protected void readFields(RecordVisitor visitor)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void readItemData(DataReader dis, int version)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
}
