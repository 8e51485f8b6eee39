/*
 * Summarizes a set of heap objects before writing them. setSource must supply the id set and the
 * analysis session before write is called. write then tallies total size and object count per
 * entry id and emits one record per id, followed by the limit.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.maps.HashIntMap;
import com.zendeno.core.util.collections.maps.IntMap;
import com.zendeno.core.util.collections.maps.IntMapIterator;

import java.io.IOException;

public abstract class RecordRequest extends BaseRequest {

  private static class Tally {
    long total;
    int count;

    public void add(long value) {
      ++count;
      total += value;
    }
  }

  private int limit;
  private ObjectIdSet idSet;
  private HeapAnalysisSession recordTable;

  public RecordRequest(int kind, int limit) {
    super(kind);
    this.limit = limit;
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    IntMap tallies = new HashIntMap();

    IntIterator iterator = idSet.iterator();
    while (iterator.hasNext()) {
      int key = iterator.next();
      HeapEntry entry = recordTable.getItemData(key);
      int classCount = entry.getId();
      // Entries whose id is 0 are skipped, so they are added to no tally.
      if (classCount == 0) continue;
      Tally tally = (Tally)tallies.get(classCount);
      if (tally == null) {
        tally = new Tally();
        tallies.put(classCount, tally);
      }
      tally.add(entry.getSize());
    }
    // Emits the number of distinct ids, then for each id its address from the session as a compact
    // long, the summed size and the object count; three objects of sizes 16, 16 and 24 under one
    // id give a total of 56 and a count of 3.
    output.writeInt(tallies.size());
    for (IntMapIterator it = tallies.entries(); it.hasNext();) {
      it.next();
      output.writeCompactLong(recordTable.toLocalAddress(recordTable.getIdAddress(it.key())));
      output.writeLong(((Tally)it.value()).total);
      output.writeInt(((Tally)it.value()).count);
    }
    // The limit comes last, after all tallies; subclasses append their own fields after it.
    output.writeInt(limit);
  }

  public void setSource(ObjectIdSet idSet, HeapAnalysisSession heapPage) {
    this.idSet = idSet;
    recordTable = heapPage;
  }

}
