/*
 * Base for requests that carry a list of groups, each a long key with a collection of id/flag
 * entries. addGroup appends groups in call order. write emits the group count, then each group's
 * key, entry count and entries. Subclasses call super.write first and append their own fields
 * after it. Reading is not supported.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.recording.IdFlagPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class GroupedRequest implements SnapshotSerializable {

  /**
   * The list starts empty, so write emits a count of zero when no group was added.
   */
  private List<Group> groups = new ArrayList();

  @Override
  public void read(DataReader input, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    output.writeInt(groups.size());
    for (Iterator<Group> it = groups.iterator(); it.hasNext();) {
      it.next().write(output, kind);
    }
  }

  public void addGroup(long key, Collection<IdFlagPair> entries) {
    groups.add(new Group(key, entries));
  }

  public List<Group> getGroups() {
    return groups;
  }

  public static class Group implements SnapshotSerializable {

    /**
     * Package-private, so classes in this package can read these fields directly as well as
     * through the getters.
     */
    long key;
    Collection<IdFlagPair> entries;

    public Group(long key, Collection<IdFlagPair> entries) {
      this.key = key;
      this.entries = entries;
    }

    public long getKey() {
      return key;
    }

    public Collection<IdFlagPair> getEntries() {
      return entries;
    }

    @Override
    public void read(DataReader dataReader, int kind) throws IOException {
      throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput output, int kind) throws IOException {
      output.writeLong(key);
      // entries must not be null; a singleton list from SingleReferenceRequest writes a count of
      // one followed by its one pair.
      output.writeInt(entries.size());
      for (Iterator<IdFlagPair> it = entries.iterator(); it.hasNext();) {
        IdFlagPair idFlagPair = it.next();
        idFlagPair.write(output, kind);
      }
    }

  }

}
