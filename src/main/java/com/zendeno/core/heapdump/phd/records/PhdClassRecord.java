/*
 * Reads a class record, made of a flags byte, a delta-coded class address, an instance size, a
 * superclass pointer, a name and a list of reference slots, and registers the class through
 * PhdSnapshot.getOrCreateClass. With a visitor the slots are reported as references and kept as
 * the record's data; without one they are skipped.
 */
package com.zendeno.core.heapdump.phd.records;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.d.phd.PhdSnapshot;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhdClassRecord
  extends ClassDump
{
  private boolean withReferences;
  private final List<Long> referenceIds = new ArrayList<>();
  
  public PhdClassRecord(ObjectLookup<ClassData> objectTable)
  {
    super(objectTable);
  }
  
  public PhdClassRecord()
  {
    this(null);
  }
  
  @Override
  public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode scanMode, RecordVisitor visitor, boolean dead, RecordReader.ReadHeader header)
    throws IOException
  {
    this.recordOffset = 320L;
    PhdSnapshot dumpSession = (PhdSnapshot)session;
    this.reader = session.getHeapIndex();
    // Bits 6 and 7 give the address size code, bits 4 and 5 the slot size code, and bit 3, not bit
    // 1 as in other records, requests padding.
    int flags = this.reader.readUnsignedByte();
    int size = (flags & 0xC0) >>> 6;
    int dataSize = (flags & 0x30) >>> 4;
    boolean compressed = (flags & 0x8) > 0;
    this.objectId2 = dumpSession.readAddress(size, true);
    this.objectId = this.objectId2;
    int instanceSize = this.reader.readInt();
    dumpSession.skipIdPadding(compressed);
    long superId = this.reader.readPointer();
    String clsName = this.reader.readUTF();
    int slotCount = this.reader.readInt();
    if (visitor == null)
    {
      this.withReferences = false;
      this.reader.skipBytes((1 << dataSize) * slotCount);
    }
    else
    {
      this.withReferences = true;
      this.referenceIds.clear();
      visitor.writeValue(this, slotCount);
      for (int i = 0; i < slotCount; i++)
      {
        // Slots are decoded relative to the class address, and the base does not move.
        long value = dumpSession.readAddress(dataSize, false);
        this.referenceIds.add(Long.valueOf(value));
        visitor.writeEntry(this, value, false, -1);
      }
      // the slot references are the class's data; there is nothing to read back from the record
      this.data = new ArrayList<Object>(this.referenceIds);
      this.dataLoaded = true;
    }
    // This runs on every pass, but only the first pass creates the entry.
    dumpSession.getOrCreateClass(this.objectId2, clsName, instanceSize, superId);
  }
  
  @Override
  protected void readItemData(DataReader dis, int version)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
}
