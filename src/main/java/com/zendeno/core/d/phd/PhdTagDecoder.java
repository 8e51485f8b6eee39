/*
 * Gives RecordReader the class, instance and array record prototypes of the PHD format and maps
 * each record's unsigned tag byte to a value type.
 */
package com.zendeno.core.d.phd;

import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heapdump.phd.records.PhdArrayRecord;
import com.zendeno.core.heapdump.phd.records.PhdClassRecord;
import com.zendeno.core.heapdump.phd.records.PhdInstanceRecord;

import java.io.IOException;

public class PhdTagDecoder
  extends RecordReader
{
  public PhdTagDecoder()
  {
    super(new PhdClassRecord(), new PhdInstanceRecord(), new PhdArrayRecord());
  }
  
  @Override
  protected void readHeader(AbstractDataReader dis, RecordReader.ReadHeader header)
    throws IOException
  {
    header.code = dis.readUnsignedByte();
    header.type = tagToType(header.code);
  }
  
  private HeapValueType tagToType(int tagId)
    throws IOException
  {
    HeapValueType type;
    // The bits are tested from the highest down, so any tag with 0x80 set is an instance whatever
    // its lower bits are: 0xA5 is an instance, 0x25 is an array, and only tags below 0x20 reach
    // the exact matches. The array record sets the actual element kind itself as it reads.
    if ((tagId & 0x80) > 0) {
      type = HeapValueType.INSTANCE_OF_CLASS;
    } else if ((tagId & 0x40) > 0) {
      type = HeapValueType.INSTANCE_OF_CLASS;
    } else if ((tagId & 0x20) > 0) {
      type = HeapValueType.BYTE_ARRAY;
    } else if (tagId == 4) {
      type = HeapValueType.INSTANCE_OF_CLASS;
    } else if (tagId == 5) {
      type = HeapValueType.OBJECT_ARRAY;
    } else if (tagId == 6) {
      type = HeapValueType.CONCRETE_CLASS;
    } else if (tagId == 7) {
      type = HeapValueType.BYTE_ARRAY;
    } else if (tagId == 8) {
      type = HeapValueType.OBJECT_ARRAY;
    } else if (tagId == 3) {
      type = null;
    } else {
      throw new IOException("unexpected tag " + tagId);
    }
    return type;
  }
}
