/*
 * Defines the contract for a profiling session, built either from a file or for a remote host by
 * SessionFactory. It covers lifecycle control (connection state, suspend, interrupt, close), VM
 * figures such as memory, heap size and CPU count, sending commands to the agent, and reading
 * loaded data such as statistics, the tree model, thread names, thread dumps and probe
 * descriptors. Checks such as hasTreeData, hasAnalysis and isRetainedReady report which data can
 * be read.
 */
package com.zendeno.core.session;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.Snapshot;
import com.zendeno.core.data.MonitorOwnerLoader;
import com.zendeno.core.data.ObjectLoader;
import com.zendeno.core.data.ObjectStore;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.event.AgentComListener;
import com.zendeno.core.recording.RecordingType;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface LogConfig extends ConfigSource {

	/**
	 * Interface fields are implicitly static and final, so this is read once when the interface is
	 * initialized; Boolean.getBoolean is true only if the system property zendeno.commDebug equals
	 * "true", ignoring case.
	 */
	boolean COMM_DEBUG = Boolean.getBoolean("zendeno.commDebug");

	boolean isConnected();

	void close();

	void setSuspended(boolean suspended) throws IOException, InterruptedException;

	void requestInterrupt();

	VmState getVmState();

	long getLiveTime();

	long getUsedMemory();

	long getHeapSize();

	long getServerTime();

	long getCpuCount();

	String getVmVersion();

	boolean saveSnapshot(File dumpsPath, Snapshot snapshot);

	ObjectLoader getStatistics();

	ObjectStore getTreeModel();

	Map<Integer,String> getThreadNames();
	
	Map<String,FrontendProbeMetaData> getProbeDescriptors();
	
	/**
	 * The queue and send overloads each take a command type, an optional serializable payload and
	 * an optional listener, and return an int whose meaning each implementation defines.
	 */
	int queueCommand(CommandType commandType);

	int queueCommand(CommandType commandType, SnapshotSerializable object);

	int queueCommand(CommandType commandType, SnapshotSerializable object, AgentComListener listener);

	int sendCommand(CommandType commandType);

	int sendCommand(CommandType commandType, SnapshotSerializable object);

	int sendCommand(CommandType commandType, SnapshotSerializable object, AgentComListener listener);

	void clearEventListener();

	AgentState getAgentState();

	/**
	 * Despite its name, this reports the agent's JVMTI level as a JvmtiVersion.
	 */
	JvmtiVersion getAgentType();

	boolean isNativeFlag();

	boolean isHotSpot16Plus();

	int getIdSize();

	void waitForPendingEvents();

	List<SampleSeries.AdditionalTelemetryInfo> getAdditionalTelemetryInfos();

	void setAdditionalTelemetryInfos(List<SampleSeries.AdditionalTelemetryInfo> events);

	RecordingType getRecordingType();

	int getPort();

	boolean isSecure();

	int getTimeout();

	boolean hasTreeData();

	boolean hasAnalysis();

	MonitorOwnerLoader getMonitorUsage();

	boolean isRetainedReady();

	boolean hasExtendedAnalysis();

	boolean isConnectionEstablished();

	int getAnalysisIdSize();

	ProbeName getProbeName(int probeId);

	int getAgentVersion();

	Map<Long, ThreadDetails> getThreadDumps();
	
	File getOutputFile();
}
