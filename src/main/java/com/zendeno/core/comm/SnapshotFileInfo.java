/*
 * Base for snapshot load tasks: a task runs on its own thread started by LoadConnection.start,
 * receives SnapshotData through perform from the connection's processResponse, and hands its
 * session back through setSession. It holds the settings shared by loaders, picks a name mapper
 * from the mapping type and file, and checks whether a file fits a format.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.mapping.MappingFile;
import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.mapping.NameMapper;
import com.zendeno.core.mapping.NoOpNameMapper;
import com.zendeno.core.mapping.ProguardMapping;
import com.zendeno.core.session.SnapshotFormat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class SnapshotFileInfo implements Runnable {

   protected final File file;
   protected final LoadConnection owner;
   /**
    * Collector created per task with an empty map; subclasses reach it through getCollector.
    */
   protected final JavaCollector collector = new JavaCollector(new HashMap<>(), true);
   /**
    * Priority level returned by getPriority.
    */
   private int level;
   protected final boolean strict;
   private final MappingType guard;

   private final File mappingFile;

   public abstract void perform(SnapshotData snapshotData) throws IOException;

   protected SnapshotFileInfo(File input, LoadConnection owner, int level, boolean strict, MappingType guard, File mapping) {
      this.file = input;
      this.owner = owner;
      this.level = level;
      this.strict = strict;
      // A null mapping type becomes NONE, so openMapping never switches on null.
      this.guard = guard == null ? MappingType.NONE : guard;
      this.mappingFile = mapping;
   }

   /**
    * detect may return null, which isValidFor rejects.
    */
   public static boolean supportsFile(File file) {
      SnapshotFormat format = SnapshotFormat.detect(file);
      return isValidFor(file, format);
   }

   public static boolean isValidFor(File file, SnapshotFormat format) {
      // An undetected format is never valid. ZENDENO files are checked in detail, and every
      // other known format is accepted without looking at the file.
      if (format == null) {
         return false;
      }
      switch (format) {
         case ZENDENO:
            return NativeSnapshotLoader.isValidSnapshot(file);

         default:
            return true;
      }
   }

   protected File getMappingFile() {
      return mappingFile;
   }

   /**
    * Only PROGUARD or YGUARD with a mapping file yield a real mapper; without a file, or with
    * another type such as NONE, names go through a NoOpNameMapper.
    */
   protected NameMapper openMapping() throws IOException {
      if (mappingFile != null) {
         switch (guard) {
            case PROGUARD:
               return new ProguardMapping(mappingFile);

            case YGUARD:
               return new MappingFile(mappingFile);

         }
      }
      return new NoOpNameMapper();
   }

   public JavaCollector getCollector() {
      return collector;
   }

   /**
    * Checks against the owner's format, not the format detected from the file.
    */
   public boolean isCompatibleWithServer() {
      SnapshotFormat format = owner.getFormat();
      return isValidFor(file, format);
   }

   /**
    * Registering on the owner wakes threads blocked in its getDataSource.
    */
   protected final void setSession(HeapAnalysisSession session) {
      owner.registerSession(session);
   }

   public File getFile() {
      return file;
   }

   public int getPriority() {
      return level;
   }
}
