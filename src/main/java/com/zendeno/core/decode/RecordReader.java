package com.zendeno.core.decode;

import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.heap.ReferenceNode;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;

/**
 * Reads the type of the next record from the dump and lets the {@link HeapItem} for that type load it.
 * The read header is kept in a single shared instance.
 */
public abstract class RecordReader {
  private ClassDump concreteWriter;
  private ReferenceNode instanceWriter;
  private InstanceObject defaultWriter;
  /**
   * One header object is reused for every record, so its fields are overwritten on each call and
   * instances are not safe to share across threads.
   */
  private ReadHeader tag = new ReadHeader();

  protected RecordReader(
    ClassDump concreteWriter,
    ReferenceNode instanceWriter,
    InstanceObject defaultWriter) {

    this.concreteWriter = concreteWriter;
    this.instanceWriter = instanceWriter;
    this.defaultWriter = defaultWriter;
  }

  /**
   * @param heapAnalysisSession session that supplies the reader
   * @param classes lookup for class data
   * @param scanMode scan mode passed on to the writer
   * @param customWriter {@link RecordVisitor} for the record values, <code>null</code>
   *          means no custom writer
   * @param retainInstances passed on to the writer
   * @return the writer that loaded the record, or <code>null</code> if the type code is unknown
   */
  public HeapItem writeRecord(final HeapAnalysisSession heapAnalysisSession, final ObjectLookup<ClassData> classes, final HeapAnalysisSession.ScanMode scanMode,
                                    RecordVisitor customWriter, boolean retainInstances) throws IOException {

    AbstractDataReader heapIndex = heapAnalysisSession.getHeapIndex();

    // The header must be read before a writer is chosen, because the type code selects the writer.
    readHeader(heapIndex, tag);
    if (tag.type == null) {
      return null;
    }

    HeapItem writer;
    switch (tag.type) {
      case CONCRETE_CLASS:
        writer = concreteWriter;
        break;
      case INSTANCE_OF_CLASS:
        writer = instanceWriter;
        break;
      default:
        writer = defaultWriter;
        // The default writer is shared by all other types, so its value type is set anew for each
        // record.
        defaultWriter.setKind(tag.type);
    }
    writer.setClassLookup(classes);
    writer.setFlagged(heapAnalysisSession.isUsingIds());
    // A visitor that rejects this type is dropped for this record only; the caller's reference is
    // not changed.
    if (customWriter != null && !customWriter.accepts(tag.type)) {
      customWriter = null; // the visitor does not handle this record type
    }
    writer.load(heapAnalysisSession, scanMode, customWriter, retainInstances, tag);

    return writer;
  }

  protected void readHeader(final AbstractDataReader reader, final ReadHeader tag) throws IOException {
    tag.code = readType(reader);
    tag.type = HeapValueType.fromCode(tag.code);
  }

  protected short readType(final AbstractDataReader reader) throws IOException {
    // Codes are one unsigned byte, so they range from 0 to 255.
    return (short) reader.readUnsignedByte();
  }


  /**
   * Type code of a record and the type decoded from it.
   */
  public static class ReadHeader {
    public HeapValueType type;
    public int code;
  }
}
