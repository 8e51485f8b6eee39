/*
 * Snapshot loader for HPROF heap dumps. It reports the HPROF format and creates an
 * HprofSnapshotTask as its load task. Its server time comes from the loaded HprofSnapshot once one
 * is the data source; until then the parent's value applies.
 */
package com.zendeno.core.comm;

import com.zendeno.core.decode.AnalysisSession;
import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.series.Snapshot;
import com.zendeno.core.session.SnapshotFormat;
import com.zendeno.core.event.AgentComListener;

import java.io.File;

/**
 * Loads a memory snapshot in HPROF format.
 */
public class HprofSession extends AbstractSnapshotLoader {

  public HprofSession(AgentComListener listener, boolean localMode,
                      File file, int eventId, Snapshot series,
                      File jvpFile, String mainClass, boolean openForOverview, MappingType mappingType, File mappingFile) {
    super(listener, localMode, file, eventId, series, jvpFile, mainClass, openForOverview, mappingType, mappingFile);
  }

  @Override
  protected SnapshotFileInfo createLoadTask(File file, int eventId,
                                            File jvpFile, String mainClass, boolean openForOverview, MappingType mappingType, File mappingFile) {
    // The task's parameter order differs from this method's: isLocalMode() lands in the task's
    // deferred parameter, and openForOverview lands in its strict parameter.
    return new HprofSnapshotTask(file, this, isLocalMode(), eventId, openForOverview, mappingType, mappingFile);
  }

  @Override
  public SnapshotFormat getFormat() {
    return SnapshotFormat.HPROF;
  }

  @Override
  public long getServerTime() {
    // Uses the temp set file value only once an HprofSnapshot is the data source; before that, the
    // parent's server time applies.
    AnalysisSession file = getDataSource();
    if(file instanceof HprofSnapshot) {
      HprofSnapshot hprofFile = (HprofSnapshot) file;
      return hprofFile.createTempSetFile();
    }
    return super.getServerTime();
  }
}
