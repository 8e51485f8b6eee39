/*
 * Loads a PHD snapshot through the snapshot loader base, differing only in the load task it
 * creates and the format it reports.
 */
package com.zendeno.core.comm;

import com.zendeno.core.event.AgentComListener;
import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.series.Snapshot;
import com.zendeno.core.session.SnapshotFormat;

import java.io.File;

public class PhdConnection extends AbstractSnapshotLoader {

   public PhdConnection(AgentComListener dispatcher, boolean sanitize, File input, int level, Snapshot session, File hostFile, String project, boolean strict, MappingType guard, File mapping) {
      super(dispatcher, sanitize, input, level, session, hostFile, project, strict, guard, mapping);
   }

   /**
    * Called during construction, so it uses only its parameters and inherited state; the host file
    * and project are not passed to this task.
    */
   @Override
   protected SnapshotFileInfo createLoadTask(File file, int level, File hostFile, String project, boolean strict, MappingType guard, File mapping) {
      return new HprofSnapshotTask(file, this, isLocalMode(), level, strict, guard, mapping);
   }

   /**
    * SnapshotFileInfo.isValidFor accepts PHD without reading the file.
    */
   @Override
   public SnapshotFormat getFormat() {
      return SnapshotFormat.PHD;
   }
}
