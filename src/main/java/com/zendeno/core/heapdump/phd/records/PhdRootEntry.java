/*
 * Root entry that holds a reference type and an item index, made by PhdSnapshot for sticky class
 * roots and synthetic roots; resolve is not supported.
 */
package com.zendeno.core.heapdump.phd.records;

import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.HeapItem;

import java.io.IOException;

public class PhdRootEntry
  extends HeapItem
{
  public PhdRootEntry(ReferenceType type, long objectId)
  {
    this.type = type;
    this.id = objectId;
  }
  
  @Override
  public void resolve(HeapAnalysisSession session)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
}
