/*
 * Loads a snapshot file through the same command protocol as a live agent. A SnapshotFileInfo load
 * task runs on its own thread against a local port, while this connection's thread waits for the
 * task's outcome before entering the normal connection loop. The handshake asks for load data,
 * handleCommand answers it with SnapshotData built from the session and task, and processResponse
 * hands the result back to the task and keeps its id map for one remapping pass. registerSession
 * and getDataSource share a lock, so readers of the data source wait until the task registers its
 * session.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.core.data.DataFileException;
import com.zendeno.core.data.ObjectStore;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.decode.AnalysisSession;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.event.AgentComListener;
import com.zendeno.core.heap.MethodEntry;
import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.series.Snapshot;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.session.SnapshotFormat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class LoadConnection extends SocketConnection {

   private final Object lock = new Object();

   /**
    * Created in the constructor by createLoadTask, which subclasses override to choose the loader.
    */
   protected SnapshotFileInfo loadTask;

   protected Snapshot session;

   /**
    * Set from SnapshotData.getVersion in processResponse and compared with 10000 in
    * isLargeSnapshot.
    */
   protected int loadedCount;

   /**
    * Id map from the last snapshot data; used by one remapCollected call and then cleared.
    */
   private LongLongMap pendingIds;

   private final File hostFile;

   private static class PendingError {
      private final Throwable cause;
      private final String message;
      private final boolean fatal;

      private PendingError(String message, Throwable cause, boolean fatal) {
         this.cause = cause;
         this.message = message;
         this.fatal = fatal;
      }
   }

   /**
    * Capacity one: offer keeps the first report and drops later ones until run takes it.
    */
   private ArrayBlockingQueue<PendingError> errors = new ArrayBlockingQueue<PendingError>(1);

   public LoadConnection(AgentComListener dispatcher, boolean sanitize, File input, int level, Snapshot session, File hostFile, String project, boolean strict, MappingType guard, File mapping) {
      super(dispatcher, sanitize, null, -1, 10000, false);
      // The port must be chosen before createLoadTask, which hands getPort() to the loader.
      // createLoadTask also runs before this.hostFile is set, so the host file is passed as an
      // argument.
      performHandshake();
      loadTask = createLoadTask(input, level, hostFile, project, strict, guard, mapping);
      this.session = session;
      this.hostFile = hostFile;
   }

   @Override
   public void start() {
      // The loader thread starts first so it can report through reportError, which run waits on.
      Thread loadThread = new Thread(loadTask, "zendeno_LoadPerformer");
      loadThread.start();
      super.start();
   }

   public void reportError(String message, Throwable cause, boolean fatal) {
      errors.offer(new PendingError(message, cause, fatal));
   }

   /**
    * A report with a message or cause ends with an UNRECOVERABLE_ERROR wrapping the host file. A
    * report with neither runs the normal connection loop unless fatal, in which case run returns
    * with no event.
    */
   @Override
   public void run() {
      try {
         // waits for the load task to report its outcome
         PendingError pending = errors.take();
         if (pending.cause != null || pending.message != null) {
            if (pending.cause != null) {
               pending.cause.printStackTrace();
            }
            fireEvent(new AgentComEvent(this, AgentComEvent.EventType.UNRECOVERABLE_ERROR, new DataFileException(pending.message, pending.cause, hostFile)));
         } else if (!pending.fatal) {
            super.run();
         }
      }
      catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   @Override
   public File getOutputFile() {
      return loadTask.getFile();
   }

   /**
    * A loaded count of 10001 is large; 10000 is not.
    */
   public boolean isLargeSnapshot() {
      return loadedCount > 10000;
   }

   public SnapshotFormat getFormat() {
      return SnapshotFormat.ZENDENO;
   }

   /**
    * The task checks its file against getFormat(), so a subclass's format decides the validation.
    */
   public boolean isSnapshotCompatible() {
      return loadTask.isCompatibleWithServer();
   }

   /**
    * Runs inside the constructor before subclass fields are set, so overrides should rely only on
    * their parameters and inherited state.
    */
   protected SnapshotFileInfo createLoadTask(File file, int level, File hostFile, String project, boolean strict, MappingType guard, File mapping) {
      return new NativeSnapshotLoader(file, this, getPort(), level, hostFile, project, isLocalMode(), strict, guard, mapping);
   }

   /**
    * Requests load data, which handleCommand answers locally; this handshake always succeeds.
    */
   @Override
   protected boolean handshake() {
      sendCommand(CommandType.GET_LOAD_DATA);
      return true;
   }

   /**
    * Each SnapshotData goes to the load task, and its count and id map are kept for
    * isLargeSnapshot and remapCollected.
    */
   @Override
   protected ProfilingData processResponse(ProfilingData response, Command command) throws IOException {
      ProfilingData snapshotData = super.processResponse(response, command);
      if (snapshotData instanceof SnapshotData) {
         SnapshotData sd = (SnapshotData) snapshotData;
         loadedCount = sd.getVersion();
         loadTask.perform(sd);
         pendingIds = sd.getTimeMap();
      }

      return snapshotData;
   }

   /**
    * Rekeys collected entries through the id map: key 5 mapped to 42 is stored under 42. Entries
    * with a null value or owner are dropped, as are ids that map to 0. Clearing the map makes this
    * happen once per loaded snapshot.
    */
   @Override
   protected void remapCollected(ObjectStore data) {
      if (pendingIds != null) {
         Map<Long, MethodEntry> remapped = new HashMap<Long, MethodEntry>();
         for (Map.Entry<Long, MethodEntry> entry : data.getObjects2().entrySet()) {
            if (entry.getValue() == null || entry.getValue().getOwner() == null) {
               continue;
            }
            long committedId = pendingIds.get(entry.getKey());
            if (committedId != 0L) {
               remapped.put(committedId, entry.getValue());
            }
         }
         data.setOverrideObjects(remapped);
         pendingIds = null;
      }
   }

   /**
    * Wakes every thread waiting in getDataSource once the session is set.
    */
   @Override
   public void registerSession(HeapAnalysisSession handler) {
      synchronized (lock) {
         super.registerSession(handler);
         lock.notifyAll();
      } 
   }

   /**
    * Waits on the lock while no session is registered; after an interrupt it returns whatever the
    * superclass holds, possibly null.
    */
   @Override
   protected AnalysisSession getDataSource() {
      synchronized (lock) {
         if (super.getDataSource() == null) {
            try {
               lock.wait();
            }
            catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
         return super.getDataSource();
      } 
   }

   /**
    * GET_LOAD_DATA is answered locally after pointing the session at this connection; other
    * commands go to the superclass.
    */
   @Override
   public ProfilingData handleCommand(CommandType commandType, DataReader data) throws IOException {
      ProfilingData response;

      switch (commandType) {
         case GET_LOAD_DATA:
            session.setContext(this);
            response = new SnapshotData(session, loadTask, this);
            break;

         default:
            response = super.handleCommand(commandType, data);
      }

      return response;
   }

   /**
    * Keeps connectSocket from applying the zendeno.localPort binding to this connection.
    */
   @Override
   public boolean isSecure() {
      return false;
   }

   public File getHostFile() {
      return hostFile;
   }
}
