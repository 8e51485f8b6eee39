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

/**
 * Common interface for the session kinds that SessionFactory creates.
 */
public interface LogConfig extends ConfigSource {

	/**
	 * Read once, when the interface is initialized. It is true only if the system property equals
	 * "true", ignoring case. Setting the property later has no effect.
	 */
	boolean COMM_DEBUG = Boolean.getBoolean("zendeno.commDebug");

	boolean isConnected();

	void close();

	void setSuspended(boolean suspended) throws IOException, InterruptedException;

	void flush();

	VmState getVmState();

	long getBytesSent();

	long getBytesReceived();

	long getMessagesSent();

	long getMessagesReceived();

	long getUptime();

	String getHostName();

	boolean importDump(File dumpsPath, Snapshot snapshot);

	ObjectLoader getStatistics();

	ObjectStore getTreeModel();

	Map<Integer,String> getThreadNames();
	
	Map<String,FrontendProbeMetaData> getProbes();
	
	/**
	 * The overloads narrow the count by command type, then also by object, then also by listener.
	 */
	int getSentCount(CommandType commandType);

	int getSentCount(CommandType commandType, SnapshotSerializable object);

	int getSentCount(CommandType commandType, SnapshotSerializable object, AgentComListener listener);

	int getReceivedCount(CommandType commandType);

	int getReceivedCount(CommandType commandType, SnapshotSerializable object);

	int getReceivedCount(CommandType commandType, SnapshotSerializable object, AgentComListener listener);

	void clearCounters();

	AgentState getAgentState();

	boolean isInitialized();

	boolean isRecording();

	int getSessionId();

	void awaitReady();

	List<SampleSeries.AdditionalTelemetryInfo> getSnapshotEvents();

	void setSnapshotEvents(List<SampleSeries.AdditionalTelemetryInfo> events);

	RecordingType getViewFilter();

	int getPort();

	boolean isSecure();

	int getTimeout();

	boolean isRunning();

	boolean isPaused();

	MonitorOwnerLoader getMonitorData();

	boolean isLoaded();

	boolean isCompressed();

	ProbeName getProbe(int probeId);

	int getProbeCount();

	Map<Long, ThreadDetails> getObjectTags();
	
	File getDumpFile();
}
