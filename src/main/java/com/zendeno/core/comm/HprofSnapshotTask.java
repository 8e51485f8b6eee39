/*
 * Load task that opens the name mapping, then builds the heap session for the owner's format,
 * HPROF or PHD, and reports the outcome to the owner. All loading happens in run, which is
 * synchronized, so two calls on one task never overlap; perform does nothing.
 */
package com.zendeno.core.comm;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.d.phd.PhdSnapshot;
import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.mapping.NameMapper;
import com.zendeno.core.session.SnapshotFormat;
import com.zendeno.core.data.SnapshotData;

import java.io.File;
import java.io.IOException;

public class HprofSnapshotTask extends SnapshotFileInfo {

  private boolean deferred;

  public HprofSnapshotTask(File file, LoadConnection owner, boolean deferred, int eventId, boolean strict, MappingType mappingType, File mappingFile) {
    super(file, owner, eventId, strict, mappingType, mappingFile);
    this.deferred = deferred;
  }

  @Override
  public synchronized void run() {
    NameMapper mapping;
    try {
      // If the mapping cannot be opened, the error is reported with the mapping file path, and run
      // returns before any session is set.
      mapping = openMapping();
    }
    catch (Throwable e) {
      e.printStackTrace();
      owner.reportError("Deobfuscation mapping file could not be loaded:\t\n" + getMappingFile(), e, false);
      return;
    }

    try {
      if (owner.getFormat() == SnapshotFormat.HPROF) {
        setSession(new HprofSnapshot(owner, deferred, getPriority(), file, mapping, strict));
      }
      else if (owner.getFormat() == SnapshotFormat.PHD) {
        setSession(new PhdSnapshot(owner, deferred, getPriority(), file, mapping, strict));
      }
      // Reached after either branch, and also when the format is neither HPROF nor PHD; in that
      // case no session is set, yet the owner still gets a report with no message and no
      // throwable.
      owner.reportError(null, null, false);
    }
    catch (NativeIoException e) {
      // A NativeIoException clears the session and passes true as the third reportError argument,
      // while any other failure passes the throwable with false.
      setSession((HeapAnalysisSession) null);
      owner.reportError(null, null, true);
    }
    catch (Throwable e) {
      setSession((HeapAnalysisSession) null);
      owner.reportError(null, e, false);
    }
    finally {
      // Closes the mapping whether the session was built or failed; the early return above never
      // reaches here because no mapping was opened then.
      mapping.close();
    }
  }


  @Override
  public void perform(SnapshotData response) throws IOException {
    // nothing to do
  }
}
