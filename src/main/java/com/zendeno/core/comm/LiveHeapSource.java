/*
 * Connects to a running profiling agent over a socket and drives its setup. exchangeLoadInfo reads
 * the agent's LoadInfo and lets the LoadInfoHandler turn it into the request kept in loadInfo.
 * handshake then sends that request with commands chosen by agent state and type, and starts a
 * polling timer. handleCommand decodes the replies to the parameter command into progress and
 * connection events, and processResponse turns heap dump records into analysis sessions.
 * closeConnection stops the timer before the socket closes.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.DataWriter;
import com.zendeno.core.util.VersionedDataInput;
import com.zendeno.core.data.AbstractFileReader;
import com.zendeno.core.data.HeapDumpRecord;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.LoadInfo;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SnapshotStoreData;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.d.reader.FileDumpReader;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.event.AgentComListener;
import com.zendeno.core.event.LoadInfoHandler;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.recording.PlainFlagRequest;
import com.zendeno.core.recording.ResourceRequest;
import com.zendeno.core.report.request.OptionsRequest;
import com.zendeno.core.session.AgentState;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.session.JvmtiVersion;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LiveHeapSource extends SocketConnection {

   /**
    * Request built by the LoadInfoHandler in exchangeLoadInfo; null when the handler rejected the
    * agent's LoadInfo, which makes handshake refuse an uninitialized agent and skip the parameter
    * data request.
    */
   private ResourceRequest loadInfo;
   private LoadInfoHandler loadHandler;
   /**
    * Created in handshake to poll the VM state; closeConnection cancels it.
    */
   private Timer pollTimer;
   private SnapshotFileInfo fileInfo;
   /**
    * Class count reported during retransformation; stays -1 until a SET_CONNECTION_PARAMETERS
    * reply takes the retransformation branch.
    */
   private int classCount = -1;

   /**
    * The timeout argument becomes SocketConnection's connect attempt count, so it counts retries
    * paced one second apart after failures, not milliseconds.
    */
   public LiveHeapSource(String host, int port, int timeout, LoadInfoHandler loadHandler, AgentComListener eventDispatcher, boolean sanitize) {
      super(eventDispatcher, sanitize, host, port, timeout, false);
      this.loadHandler = loadHandler;
   }

   /**
    * Sends the initial load-info request, skips the reply's leading long and int, and reads a
    * LoadInfo in the agent's version format; the reads must follow this order on the wire. Returns
    * true only when the handler accepts the LoadInfo.
    */
   @Override
   protected boolean exchangeLoadInfo(DataWriter dos, VersionedDataInput dis) throws IOException {

      dos.writeInt(CommandType.GET_LOAD_INFO_INITIAL.getId()); // cmd
      dos.writeInt(0);
      dos.flush();
      dis.readLong();
      dis.readInt();

      LoadInfo loadInfo1 = new LoadInfo();
      loadInfo1.read(dis, getAgentVersion());
      loadInfo = loadHandler.handleLoadInfo(loadInfo1);

      return loadInfo != null;
   }

   /**
    * An uninitialized agent must have load info and, like a JVMTI11 agent, gets only the
    * connection parameters, and false is returned. Any other agent with load info is enabled,
    * given parameters, triggers and, when present, recording options, each awaited in turn.
    * Parameter data is then queued and polling starts.
    */
   @Override
   protected boolean handshake() throws IOException {
      boolean success = true;
      if (getAgentState() == AgentState.UNINITIALIZED) {

         if (loadInfo == null) {
            System.err.println("Error: can only connect to profiling agents started with the nowait option");
            throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
         }

         sendCommandAndWait(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
         success = false;
      } else if (getAgentType() == JvmtiVersion.JVMTI11) {
         sendCommandAndWait(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
         success = false;
      } else if (loadInfo != null) {
         loadInfo.setEnabled(true);
         sendCommandAndWait(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
         sendCommandAndWait(CommandType.ENABLE_TRIGGERS, new PlainFlagRequest(loadInfo.isRecursive()));
         if (loadInfo.getOptions() != null) {
            sendCommandAndWait(CommandType.INIT_RECORDINGS, loadInfo.getOptions());
         }
      }

      if (loadInfo != null) {
         queueCommand(CommandType.GET_PARAMETER_DATA);
      }
      // Daemon timer, so it does not keep the JVM alive; the task runs at once and then every 500
      // ms, sending nothing while disconnected.
      pollTimer = new Timer(true);
      pollTimer.schedule(new TimerTask() {
         @Override
         public void run() {
            if (isConnected()) {
               sendCommand(CommandType.GET_VM_STATE);
            }
         }
      }, 0L, 500L);

      return success;
   }

   public int getClassCount() {
      return classCount;
   }

   /**
    * The parameter reply is read field by field: a skipped long, a total, then a flag. When set,
    * only a license flag follows and PARAMETERS_SET is not fired. Otherwise the class count,
    * progress entries ended by a false flag, a retransformation flag and a license flag follow.
    */
   @Override
   public ProfilingData handleCommand(CommandType commandType, DataReader data) throws IOException {
      switch (commandType) {
         case SET_CONNECTION_PARAMETERS:
            data.readLong();
            int total = data.readInt();
            if (data.readBoolean()) {
               fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
               if (!data.readBoolean()) {
                  fireEvent(new AgentComEvent(this, AgentComEvent.EventType.INVALID_LICENSE, null));
                  return null;
               }
            } else {
               classCount = data.readInt();
               int i = 0;
               while (data.readBoolean()) {
                  i = data.readInt();
                  if (classCount > 0) {
                     // Percent done from the last class index: classCount 400 and i 100 report 25.
                     // The classCount > 0 check avoids division by zero.
                     reportProgress(ProgressStage.RETRANSFORMING_CLASSES, i * 100 / classCount, total, "");
                  }
               }
               fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
               if (!data.readBoolean())
                  fireEvent(new AgentComEvent(this, AgentComEvent.EventType.RETRANSFORMATION_INCOMPLETE, null));
               if (!data.readBoolean())
                  fireEvent(new AgentComEvent(this, AgentComEvent.EventType.INVALID_LICENSE, null));
               else {
                  fireEvent(new AgentComEvent(this, AgentComEvent.EventType.PARAMETERS_SET, null));
               }
            }
            return null;

         // Answered with an empty LoadInfo without reading from data.
         case GET_LOAD_INFO_CONNECTED:
            return new LoadInfo();
      }

      return super.handleCommand(commandType, data);
   }

   @Override
   protected void closeConnection() {
      if (pollTimer != null) {
         pollTimer.cancel();
      }
      super.closeConnection();
   }

   /**
    * An enabled heap dump record becomes heap dump set data: an error marker when reading failed,
    * the data of a newly opened analysis session, or an error wrapper when opening failed. The
    * result copies the record's command type, event id and time stamp.
    */
   @Override
   protected ProfilingData processResponse(ProfilingData response, Command command) throws IOException {
      ProfilingData hsData = super.processResponse(response, command);
      // A HeapDumpRecord response requires the command payload to be an OptionsRequest, since it
      // is cast without a check.
      if ((response instanceof HeapDumpRecord) && ((OptionsRequest) command.payload).isEnabled()) {
         HeapDumpRecord hdr = (HeapDumpRecord) response;
         if (hdr.getStatus() != AbstractFileReader.ReadStatus.OK) {
            hsData = new HeapDumpSetData(true);
         } else {
            // Commands are locked and the event id recorded before the dump file is opened and its
            // session registered.
            lockCommands();
            setEventId(response.getEventId());

            try {
               HeapAnalysisSession session = FileDumpReader.open(hdr.getFile2(), this, isLocalMode());
               registerSession(session);
               hsData = session.getHeapDumpData();
            } catch (Throwable e) {
               // Any Throwable keeps the dump file in heapDumpFile and is returned as error data,
               // not thrown.
               heapDumpFile = hdr.getFile2();
               e.printStackTrace();
               hsData = new HeapDumpSetData(e);
            }
         }
         hsData.setCommandType(response.getCommandType());
         hsData.setEventId(response.getEventId());
         hsData.setTimeStamp(response.getTimeStamp());
      } else {
         // Snapshot store data goes to fileInfo only when one is set, and then takes its priority.
         if ((response instanceof SnapshotStoreData) && fileInfo != null) {
            SnapshotStoreData snapshotStoreData = (SnapshotStoreData) response;
            try {
               fileInfo.perform(snapshotStoreData.getSnapshotData());
            } catch (IOException e) {
               e.printStackTrace();
            }
            snapshotStoreData.setPriority(fileInfo.getPriority());
         }
      }

      return hsData;
   }

   @Override
   public File getOutputFile() {
      return null;
   }
}
