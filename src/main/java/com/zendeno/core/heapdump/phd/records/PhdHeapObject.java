/*
 * Class entry for PHD dumps, built from a class record, read back from the saved analysis, or
 * copied from another ClassData so that it can be saved. The field lists are null and the
 * class-loader, collection and map checks are false, while parent links a component class to its
 * synthetic array class.
 */
package com.zendeno.core.heapdump.phd.records;

import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassSummary;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class PhdHeapObject
  extends ClassData
{
  private PhdHeapObject parent;
  
  public PhdHeapObject(long id, String name, int instanceSize, long superId, ObjectLookup<ClassData> objectTable)
  {
    super(objectTable);
    
    this.address = id;
    this.name = name;
    // The instance size is aligned here; the stream constructor takes the saved size as it is.
    setInstanceSize((int)alignSize((long)instanceSize));
    setSuperclassId(Long.valueOf(superId));
    
    initClassFlag();
    
    this.layout = new ClassSummary(getTypeKind(), Long.valueOf(this.address));
  }
  
  public PhdHeapObject(DataInput dataInput, ObjectLookup<ClassData> objectLookup)
    throws IOException
  {
    super(objectLookup);
    
    this.address = dataInput.readLong();
    this.name = dataInput.readUTF();
    setInstanceSize(dataInput.readInt());
    setSuperclassId(Long.valueOf(dataInput.readLong()));
    
    this.hasFieldData = true;
  }
  
  public PhdHeapObject(ClassData cls)
  {
    super(cls);
  }
  
  public void writeTo(DataOutput dataOutput)
    throws IOException
  {
    // Writes the address, name, instance size and superclass id in the order the stream
    // constructor reads them; a null superclass is saved as 0 and therefore reloads as 0.
    dataOutput.writeLong(this.address);
    dataOutput.writeUTF(this.name);
    dataOutput.writeInt(getInstanceSize());
    Long superId = getSuperclassId();
    if (superId == null) {
      dataOutput.writeLong(0L);
    } else {
      dataOutput.writeLong(superId.longValue());
    }
  }
  
  public PhdHeapObject getParent()
  {
    return this.parent;
  }
  
  public void setParent(PhdHeapObject parent)
  {
    this.parent = parent;
  }
  
  @Override
  public ArrayList<Field2> getStaticFields()
  {
    return null;
  }
  
  @Override
  public ArrayList<Field2> getInstanceFields()
  {
    return null;
  }
  
  @Override
  public ArrayList<Field2> getAllFields()
  {
    return null;
  }
  
  @Override
  public boolean isClassLoader()
  {
    return false;
  }
  
  @Override
  public boolean isCollection()
  {
    return false;
  }
  
  @Override
  public boolean isMap()
  {
    return false;
  }
}
