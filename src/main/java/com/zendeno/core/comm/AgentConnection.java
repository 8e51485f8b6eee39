/*
 * Runs a dedicated thread that speaks a binary request/response protocol with a profiling agent.
 * It opens the transport through subclass hooks, checks the protocol version, negotiates id size
 * and a long marker, then loops taking commands from a shared queue. Each command is answered
 * either locally by a registered heap analysis session or by serializing it, sending it with
 * length and CRC checks, and decoding the agent's reply into a ProfilingData object chosen by
 * command type. Results reach listeners as events. Other threads enqueue commands and wait on the
 * queue's monitor, and probe names are interned through weak references.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.DataWriter;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.agent.io.TransferAwareSerializable;
import com.zendeno.core.util.VersionedDataInput;
import com.zendeno.core.util.VersionedDataOutput;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.ProbeNameByKey;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.session.AgentState;
import com.zendeno.core.session.JvmtiVersion;
import com.zendeno.core.session.LogConfig;
import com.zendeno.core.session.VmState;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.event.AgentComEvent.EventType;
import com.zendeno.core.event.AgentComListener;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.data.AllocationHotspotData;
import com.zendeno.core.data.AlwaysSupportedRecord;
import com.zendeno.core.data.CounterLoader;
import com.zendeno.core.data.CpuHotspotsResponse;
import com.zendeno.core.data.CallTreeResponse;
import com.zendeno.core.data.DataFileException;
import com.zendeno.core.data.EmptyInstanceCounts;
import com.zendeno.core.data.EmptyLoader;
import com.zendeno.core.data.EntryListRecord;
import com.zendeno.core.data.ExtendedTreeRecord;
import com.zendeno.core.data.HeapDumpRecord;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.HeapDumpTransfer;
import com.zendeno.core.data.HeapUsageResponse;
import com.zendeno.core.data.ItemListLoader;
import com.zendeno.core.data.LongValueRecord;
import com.zendeno.core.data.LockContentionData;
import com.zendeno.core.data.MonitorLoader;
import com.zendeno.core.data.MonitorOwnerLoader;
import com.zendeno.core.data.NamedItemsResponse;
import com.zendeno.core.data.ObjectLoader;
import com.zendeno.core.data.ObjectStore;
import com.zendeno.core.data.ObjectValuesResponse;
import com.zendeno.core.data.ProbeDataSet;
import com.zendeno.core.data.ProbeState;
import com.zendeno.core.data.ProbeTelemetryData;
import com.zendeno.core.data.ProfileLoader;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SampleContainer;
import com.zendeno.core.data.SampleListRecord;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.data.SimpleMonitorLoader;
import com.zendeno.core.data.SnapshotStoreData;
import com.zendeno.core.data.StringTableResponse;
import com.zendeno.core.data.TaggedIdSet;
import com.zendeno.core.data.ThreadSnapshots;
import com.zendeno.core.data.TimestampedData;
import com.zendeno.core.data.TrackedProbeData;
import com.zendeno.core.data.TraceListData;
import com.zendeno.core.data.TreeRecord;
import com.zendeno.core.data.UnreadableRecord;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.AnalysisSession;
import com.zendeno.core.heap.CallTreeHolder;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.model.ProfilerConfig;
import com.zendeno.core.recording.AbstractRequest;
import com.zendeno.core.recording.ResourceRequest;
import com.zendeno.core.recording.RecordingType;
import com.zendeno.core.series.Snapshot;
import com.zendeno.core.util.collections.maps.HashIntMap;
import com.zendeno.core.util.collections.maps.IntMap;
import com.zendeno.core.util.collections.maps.IntMapIterator;
import com.zendeno.core.util.io.CountingInputStream;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Subclasses supply the transport through openConnection, closeConnection and setStreams, plus
 * handshake and isTrackingEnabled. All framing, decoding and event dispatch above the byte streams
 * happens here.
 */
public abstract class AgentConnection extends Thread implements ProbeNameByKey, LogConfig {
	public static final int DEFAULT_TIMEOUT = 10000;
	private static final boolean DEBUG = COMM_DEBUG;
	/**
	 * Starts UNINITIALIZED, becomes INITIALIZED in onConnected, and is replaced by the id the
	 * agent reports in readConnectionInfo.
	 */
	private AgentState state = AgentState.UNINITIALIZED;
	private JvmtiVersion jvmtiVersion;
	private String vmName;
	private String vmVersion;
	protected int processId;
	private boolean nativeFlag;
	private boolean attached;
	/**
	 * Set by requestInterrupt and consumed by checkInterrupt. The run loop also clears it before
	 * each command, so a request made between commands is dropped.
	 */
	private boolean interruptRequested = false;
	/**
	 * Holds at most one snapshot save. saveSnapshot refuses while it is set, and handleCommand
	 * hands it out as the decoder for the SAVE_SNAPSHOT reply and then clears it.
	 */
	private SnapshotStoreData pendingSnapshot;

	private AgentComListener eventListener;

	/**
	 * The counting wrappers let debug output report bytes per section, and resetCount is called
	 * before each section is read or written.
	 */
	private CountingInputStream inputStream;
	private CountingOutputStream outputStream;
	/**
	 * After readIdSize, reader and writer both carry the negotiated id size and long marker, so
	 * they must not be recreated once the handshake has run.
	 */
	private VersionedDataOutput commandWriter;
	private VersionedDataInput commandReader;

	/**
	 * Shared across replies: readAttachedData refills treeData for streamable responses and
	 * heapData for compound ones.
	 */
	private final ObjectStore treeData = new ObjectStore();
	private final ObjectLoader heapData = new ObjectLoader();
	private final MonitorOwnerLoader monitorUsage = new MonitorOwnerLoader();
	/**
	 * These three decoders are reused for every reply of their command type, so each new reply
	 * overwrites the same instance that earlier events handed out.
	 */
	private final HeapUsageResponse heapUsage = new HeapUsageResponse();
	private final EmptyInstanceCounts totalHeapUsage = new EmptyInstanceCounts();
	/**
	 * Accumulates threads across all replies; a thread id seen again replaces its earlier entry.
	 */
	private final Map<Long, ThreadDetails> threadDumps = new HashMap<>(); // key: Thread Id
	private List<SampleSeries.AdditionalTelemetryInfo> probeList;

	/**
	 * Incremented under the commandQueue lock in queueCommand and sendCommandAndWait, so event ids
	 * start at 1 and are never 0.
	 */
	private int commandCounter;
	/**
	 * Received from the agent in readIdSize and also used by serializeCommand, so no payload may
	 * be serialized before the handshake.
	 */
	protected int idSize;
	protected VmState vmKind = VmState.UNKNOWN;
	private long lastTimestamp;
	private long heapSize;
	private long serverTime;
	private long cpuCount;
	private long usedMemory;
	private Map<Integer, String> probeNames;
	private Map<String, FrontendProbeMetaData> probeDescriptors;
	private RecordingType instrumentationMode;
	protected volatile HeapAnalysisSession analysisSession;
	protected File analysisFile;
	/**
	 * Event id attached to progress events by the three-argument reportProgress; set by
	 * handleCommand(Command) and setEventId.
	 */
	private int currentCommandId;
	private boolean localMode;
	protected volatile File heapDumpFile;
	private boolean connectionEstablished;

	/**
	 * Both maps are guarded by probeLock. probeRefs is keyed by agent id, and probeRefsByName is
	 * keyed by name with ids from probeCounter. Values are weak so unused ProbeName objects can be
	 * collected, and DescriptorPurger removes the cleared entries.
	 */
	private IntMap<WeakReference<ProbeName>> probeRefs = new HashIntMap<>();
	private Map<String, WeakReference<ProbeName>> probeRefsByName = new HashMap<>();
	private final Object probeLock = new Object();
	private int probeCounter = 0;
	private DescriptorPurger purger;

	/**
	 * The same holder is passed to every TrackedProbeData decoder.
	 */
	private CallTreeHolder eventFilter = new CallTreeHolder();

	/**
	 * The same map is passed to every ProbeTelemetryData decoder, so decoded telemetries collect
	 * here.
	 */
	private HashIntMap<TrackingInfo> telemetries = new HashIntMap<>();

	public static final boolean omitSanitize = Boolean.getBoolean("zendeno.omitSanitize");
	/**
	 * Turned on in readConnectionInfo and copied into TransferAwareSerializable payloads when they
	 * are queued.
	 */
	private boolean tempTransferEnabled = false;
	/**
	 * Last reported progress stage and percent, used to suppress repeated identical progress
	 * events.
	 */
	private ProgressStage status;
	private int statusCode;

	/**
	 * Serves as both the work queue and the monitor for all waiting. The command being executed
	 * stays at the head until its events are dispatched, so sendCommand's duplicate check and
	 * waitForPendingEvents also see it.
	 */
	private final LinkedList<Command> commandQueue = new LinkedList<>();
	private final ShutdownGate monitor = new ShutdownGate();
	// protocol version spoken by the agent, 41 is the frontend's own version
	private int agentVersion = 41;
	/**
	 * Consulted only for command types that the switch in handleCommand does not list.
	 */
	private CommandHandler commandHandler;

	public static final boolean printCommExceptions = Boolean.getBoolean("zendeno.printAllCommExceptions");

	protected abstract boolean openConnection();
	protected abstract void closeConnection();
	protected abstract boolean handshake() throws IOException;
	protected abstract boolean isTrackingEnabled();

	/**
	 * The thread is not started here; run begins the connection once start is called.
	 */
	protected AgentConnection(AgentComListener listener, boolean localMode, boolean daemon) {
		super("zendeno_AgentCommunication");
		eventListener = listener;
		this.localMode = localMode;
		setDaemon(daemon);
	}

	/**
	 * Must be called before the handshake. Buffering means nothing reaches the peer until flush,
	 * which is why every request phase ends with a flush.
	 */
	protected void setStreams(OutputStream out, InputStream in) {
		outputStream = new CountingOutputStream(new BufferedOutputStream(out));
		inputStream = new CountingInputStream(new BufferedInputStream(in));

		commandReader = new VersionedDataInput(inputStream);
		commandWriter = new VersionedDataOutput(outputStream);
	}

	@Override
	public boolean isConnected() {
		return attached;
	}

	@Override
	public void close() {
		start();
	}

	@Override
	public void setSuspended(boolean kill) throws IOException, InterruptedException {
		if (kill) {
			queueCommand(CommandType.INTERRUPT);
		} else {
			queueCommand(CommandType.DISCONNECT);
		}
		monitor.awaitError();
	}

	protected void releaseShutdownGate() {
		monitor.release();
	}

	@Override
	public void requestInterrupt() {
		interruptRequested = true;
	}

	protected boolean isInterruptRequested() {
		return interruptRequested;
	}

	@Override
	public VmState getVmState() {
		return vmKind;
	}

	@Override
	public long getLiveTime() {
		return lastTimestamp;
	}

	@Override
	public long getUsedMemory() {
		return usedMemory;
	}

	@Override
	public long getHeapSize() {
		return heapSize;
	}

	@Override
	public long getServerTime() {
		return serverTime;
	}

	@Override
	public long getCpuCount() {
		return cpuCount;
	}

	@Override
	public String getVmVersion() {
		return vmVersion;
	}

	@Override
	public boolean saveSnapshot(File directory, Snapshot snapshot) {
		if(pendingSnapshot != null) {
			return false;
		}
		pendingSnapshot = new SnapshotStoreData(this, directory, snapshot, analysisSession == null ? analysisFile : analysisSession.getHeapFileLocation());
		queueCommand(CommandType.SAVE_SNAPSHOT, new AbstractRequest(tempTransferEnabled));
		return true;
	}

	public void setHeapDumpFile(File heapDumpFile) {
		this.heapDumpFile = heapDumpFile;
	}

	@Override
	public ObjectLoader getStatistics() {
		return heapData;
	}

	@Override
	public ObjectStore getTreeModel() {
		return treeData;
	}

	@Override
	public Map<Integer, String> getThreadNames() {
		return probeNames;
	}

	@Override
	public Map<String, FrontendProbeMetaData> getProbeDescriptors() {
		// Returns an empty map until probe descriptions have arrived with the enabled flag set.
		return probeDescriptors == null ? Collections.emptyMap() : probeDescriptors;
	}

	/**
	 * Picks the decoder for a reply's command type; readResponse then fills it from the stream.
	 * Only GET_STATE and DISCONNECT read input here. GET_STATE returns null so no further body is
	 * read, and DISCONNECT throws DisconnectException, which run treats as an IOException and
	 * reports as CONNECTION_LOST.
	 */
	public ProfilingData handleCommand(CommandType type, DataReader input) throws IOException {
		ProfilingData response = null;

		// Handle based on command
		switch (type) {
			case HEAP_USAGE:
				response = heapUsage;
				break;
			case TOTAL_HEAP_USAGE:
				response = totalHeapUsage;
				break;
			case THREAD_DESCRIPTIONS:
				response = new ThreadSnapshots();
				break;
			case HOTSPOT_TREE_UPDATE:
				response = new CpuHotspotsResponse(this);
				break;
			case ALLOCATION_HOTSPOT_UPDATE:
				response = new AllocationHotspotData();
				break;
			case INVOCATION_TREE_UPDATE:
				response = new CallTreeResponse(this);
				break;
			case EXPAND_HOTSPOT_NODE:
			case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
			case HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT:
			case EXPAND_ALLOCATION_NODE:
			case EXPAND_ALLOCATION_HOTSPOT_NODE:
				response = new TreeRecord(this);
				break;
			case EXPAND_INVOCATION_NODE:
				response = new ExtendedTreeRecord(this);
				break;
			case HEAP_DUMP_CREATE_DATASET:
				response = new HeapDumpSetData();
				break;
			case HEAP_DUMP:
				response = new HeapDumpRecord(this);
				break;
			case HEAP_DUMP_DATA_ALLOCATIONS:
				response = new EntryListRecord();
				break;
			case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
				response = new LongValueRecord();
				break;
			case TELEMETRY_DATA:
				response = new SampleSeries(this);
				break;
			case ALLOCATION_UPDATE:
				response = new TraceListData();
				break;
			case MONITOR_USAGE_HISTORY:
				response = monitorUsage;
				break;
			case MONITOR_USAGE_CURRENT:
				response = new SimpleMonitorLoader();
				break;
			case MONITOR_USAGE_STATS:
				response = new CounterLoader();
				break;
			case GET_PARAMETER_DATA:
				response = new ResourceRequest();
				break;
			case METHOD_GRAPH:
				response = new MonitorLoader();
				break;
			case PAYLOAD_HOTSPOT_UPDATE:
				response = new ProfileLoader(this);
				break;
			case GET_CLASSES:
				response = new AlwaysSupportedRecord();
				break;
			// Clearing the field lets the next saveSnapshot call queue another save.
			case SAVE_SNAPSHOT:
				response = pendingSnapshot;
				pendingSnapshot = null;
				break;
			case GET_STATE:
				readConnectionInfo(input);
				break;
			case GET_VM_STATE:
				response = new ProbeState();
				break;
			case GET_PROBE_DESCRIPTIONS:
				response = new ProbeDataSet();
				break;
			case HPROF_DUMP:
				response = new HeapDumpTransfer(this);
				break;
			case HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA:
				response = new ObjectValuesResponse(heapData.getObjects());
				break;
			case GET_TRACES:
				response = new SampleContainer();
				break;
			case GET_METHOD_STATISTICS:
				response = new ItemListLoader();
				break;
			case THREAD_DUMP:
				response = new LockContentionData();
				break;
			case GET_EXECUTION_SITES:
				response = new SampleListRecord();
				break;
			case GET_MONITOR_TAG:
				response = new TimestampedData();
				break;
			case GET_CONTROL_OBJECT_TAG:
				response = new TimestampedData();
				break;
			case HEAP_DUMP_DATA_TO_STRING:
				response = new StringTableResponse();
				break;
			case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
			case HEAP_DUMP_EVAL_TO_STRING:
			case HEAP_DUMP_EVAL_PRIMITIVE:
				response = new TaggedIdSet();
				break;
			case HEAP_DUMP_STRING_SCRIPT:
				response = new NamedItemsResponse();
				break;
			case GET_PROBE_EVENT_DATA:
				response = new TrackedProbeData(this, eventFilter);
				break;
			case GET_PROBE_TELEMETRIES_DATA:
				response = new ProbeTelemetryData(telemetries);
				break;
			case PING:
				response = new EmptyLoader();
				break;
			case DISCONNECT:
				input.readLong();
				input.readInt();
				throw new DisconnectException();
			// The optional handler gets first chance. An UnreadableRecord fallback is reported by
			// run as COMMAND_PROCESSED rather than DATA_AVAILABLE.
			default:
				if (commandHandler != null) {
					response = commandHandler.handle(type, this);
				}
				if (response == null){
					response = new UnreadableRecord();
				}
				break;
		}

		return response;
	}

	public CallTreeHolder getEventFilter() {
		return eventFilter;
	}

	public void setCommandHandler(CommandHandler handler) {
		this.commandHandler = handler;
	}

	/**
	 * The event fires only when the subclass handshake succeeds; state is INITIALIZED either way.
	 */
	protected void onConnected() throws IOException {
		state = AgentState.INITIALIZED;
		if (handshake()) {
			fireEvent(new AgentComEvent(this, EventType.CONNECTION_ESTABLISHED, null));
		}
	}

	/**
	 * Reads the GET_STATE body in a fixed order that must match the agent's writer; the leading
	 * long and int are skipped. The first JVMTI flag wins: (true, any) gives JVMTI11, (false,
	 * true) gives JVMTI11_RESTRICTED, and (false, false) gives JVMTI10.
	 */
	private void readConnectionInfo(DataReader input) throws IOException {
		input.readLong();
		input.readInt();
		state = AgentState.fromId(input.readInt());

		boolean jvmti11 = input.readBoolean();
		boolean jvmti11Restricted = input.readBoolean();
		if (jvmti11) {
			jvmtiVersion = JvmtiVersion.JVMTI11;
		} else if (jvmti11Restricted) {
			jvmtiVersion = JvmtiVersion.JVMTI11_RESTRICTED;
		} else {
			jvmtiVersion = JvmtiVersion.JVMTI10;
		}

		vmName = input.readUTF();
		vmVersion    = input.readUTF();

		processId = input.readInt();

		lastTimestamp = input.readLong();
		heapSize = input.readLong();
		cpuCount = input.readLong();

		// If fromId rejects the id with an AssertionError, the mode falls back to
		// DYNAMIC_INSTRUMENTATION instead of failing the read.
		try {
			instrumentationMode = RecordingType.fromId(input.readInt());
		} catch (AssertionError e) {
			instrumentationMode = RecordingType.DYNAMIC_INSTRUMENTATION;
		}

		nativeFlag = input.readBoolean();
		usedMemory = input.readLong();

		// A non-empty path naming an existing readable file causes that file to be deleted and
		// temp transfer to be enabled, unless the system property zendeno.noTempFileTransfer is
		// true.
		String hprofCheck = input.readUTF();

		if (!hprofCheck.equals("")) {
			File hprofFile = new File(hprofCheck);

			if (hprofFile.exists() && hprofFile.canRead()) {
				hprofFile.delete();
				if (!Boolean.getBoolean("zendeno.noTempFileTransfer")) {
					tempTransferEnabled = true;
				}
			}
		}

		// CONNECTION_ESTABLISHED fires only when the subclass handshake returns true.
		if (handshake()) {
			fireEvent(new AgentComEvent(this, EventType.CONNECTION_ESTABLISHED, null));
		}
	}

	/**
	 * Reads as many bytes as the marker has and returns if they match. Otherwise it prints them in
	 * hex and slides a window one byte at a time: with a 4-byte marker, bytes 0..3 are compared
	 * first, then 1..4, and so on. It blocks until the marker appears or the stream fails.
	 */
	private static void checkMagicNumber(VersionedDataInput in) throws IOException {
		byte[] magicNumber = new byte[AgentConstants.COMM_MAGIC_NUMBER.length];
		in.readFully(magicNumber);
		if (Arrays.equals(magicNumber, AgentConstants.COMM_MAGIC_NUMBER)) {
			return;
		}

		System.err.println("Magic number not found. Skipping til next one.");
		for (final byte b : magicNumber) {
			System.err.print(Integer.toHexString(b) + ", ");
		}
		System.err.println();

		while (!Arrays.equals(magicNumber, AgentConstants.COMM_MAGIC_NUMBER)) {
			for (int i = 0; i < AgentConstants.COMM_MAGIC_NUMBER.length - 1; i++) {
				magicNumber[i] = magicNumber[i + 1];
			}
			magicNumber[AgentConstants.COMM_MAGIC_NUMBER.length - 1] = in.readByte();
		}
	}

	@Override
	public Map<Long, ThreadDetails> getThreadDumps() {
		return threadDumps;
	}

	/**
	 * Reply layout: a long server time (kept only when positive), an int command id, the body read
	 * by the decoder, optional attached tree and heap data, an optional chunk of thread snapshots,
	 * then the magic marker. A command id of 0 means no body and returns null without checking the
	 * marker.
	 */
	private ProfilingData readResponse(VersionedDataInput in) throws IOException {
		inputStream.resetCount();

		long serverTime = in.readLong();
		if (serverTime > 0) {
			this.serverTime = serverTime;
		}

		int commandId = in.readInt();
		if ( commandId == 0 ) {
			return null;
		}
		CommandType type = CommandType.fromId(commandId);

		ProfilingData response = handleCommand(type, in);
		if (response != null) {
			response.setCommandType(type);
			response.read(in, getAgentVersion());
			// Thread snapshots are indexed by thread id so getThreadDumps reflects the latest
			// state of each thread.
			if(response instanceof ThreadSnapshots) {
				for(ThreadDetails thread : ((ThreadSnapshots)response).getThreads()) {
					threadDumps.put(thread.getThreadId(), thread);
				}
			}

			if (DEBUG) {
				System.err.println("read " + response.getClass().getName() + " (" + inputStream.getCount() + " bytes )");
			}

			readAttachedData(in, response);

			// A chunked reply carries an extra ThreadSnapshots section. Its event goes to the
			// global listener on this thread before the main response is dispatched.
			if (response.isChunked()) {
				inputStream.resetCount();
				ThreadSnapshots frames = new ThreadSnapshots();
				frames.read(in, getAgentVersion());
				for(ThreadDetails thread : frames.getThreads()) {
					threadDumps.put(thread.getThreadId(), thread);
				}
				if (DEBUG) {
					System.err.println("read " + frames.getClass().getName() + " (" + inputStream.getCount() + " bytes )");
				}

				readAttachedData(in, frames);
				if (DEBUG) {
					System.err.println("raising event " + frames.getCommandType());
				}
				fireEvent(new AgentComEvent(this, EventType.DATA_AVAILABLE, frames));
			}
		}

		checkMagicNumber(in);

		return response;
	}

	/**
	 * Streamable data is read before compound data, matching the order the agent writes them. Heap
	 * data's string table is applied to treeData right after the heap data is read.
	 */
	private void readAttachedData(VersionedDataInput in, ProfilingData response) throws IOException {
		if (response.isStreamable()) {
			inputStream.resetCount();
			treeData.read(in, getAgentVersion());
			if (DEBUG) {
				System.err.println("read " + treeData.getClass().getName() + " (" + inputStream.getCount() + " bytes )");
			}
			remapCollected(treeData);
		}

		if (response.isCompound()) {
			inputStream.resetCount();
			heapData.read(in, getAgentVersion());
			treeData.applyStringTable(heapData);
			if (DEBUG) {
				System.err.println("read " + heapData.getClass().getName() + " (" + inputStream.getCount() + " bytes )");
			}
		}
	}

	/**
	 * Hook that runs after each tree read so subclasses can adjust ids; the default does nothing.
	 */
	protected void remapCollected(ObjectStore objectStore) {
	}

	/**
	 * Any Throwable thrown here is wrapped by run and reported as UNRECOVERABLE_ERROR.
	 */
	protected ProfilingData processResponse(ProfilingData response, Command command) throws IOException {

		if (response instanceof ProbeState) {
			ProbeState status = (ProbeState)response;
			vmKind = status.getState();
			lastTimestamp = status.getEndTime();
		}

		if (analysisSession != null) {
			analysisSession.fillSelected(response);
		}

		return response;
	}

	/**
	 * Names are taken only from an enabled probe set. Until then probeNames stays null, and the
	 * run loop keeps requesting descriptions.
	 */
	private void updateProbeNames(ProfilingData response) {
		if (response instanceof ProbeDataSet) {
			ProbeDataSet probes = (ProbeDataSet)response;
			if (probes.isEnabled()) {
				probeNames = probes.getProbes();
				probeDescriptors = probes.getPayloadNames();
			}
		}
	}

	@Override
	public void run() {
		try {
			// Armed before anything else so a setSuspended call made during startup waits instead
			// of returning at once.
			monitor.arm();

			Command command;

			interruptRequested = false;

			if (openConnection()) {
				boolean handshakeOk;
				try {
					// A NullPointerException during the handshake is reported as CONNECTION_LOST.
					// An IOException is reported as INVALID_LIBRARY_VERSION_ANSWER.
					handshakeOk = performHandshake();
				} catch (NullPointerException e) {
					e.printStackTrace();
					closeConnection();
					fireEvent(new AgentComEvent(this, EventType.CONNECTION_LOST, null));
					return;
				} catch (IOException e) {
					closeConnection();
					fireEvent(new AgentComEvent(this, EventType.INVALID_LIBRARY_VERSION_ANSWER, null));
					return;
				}

				if (handshakeOk) {
					attached = true;
					// GET_STATE is the first command queued, and its request carries the
					// subclass's tracking flag.
					queueCommand(CommandType.GET_STATE, new AbstractRequest(isTrackingEnabled()));

					do {
						// sendCommand returns -1 if a description request is already queued, so
						// this adds at most one per pass.
						if (probeNames == null) {
							sendCommand(CommandType.GET_PROBE_DESCRIPTIONS);
						}

						synchronized (commandQueue) {
							if (commandQueue.size() == 0) {
								try {
									commandQueue.wait();
								}
								catch (InterruptedException ignored) {
								}
							}
							// peek rather than poll keeps the command in the queue while it runs,
							// so duplicate checks and waitForPendingEvents still see it.
							command = commandQueue.peek();
						}
						interruptRequested = false;

						// For a terminal command, the analysis session is disposed and
						// analysisFile deleted before the command itself runs.
						if(isTerminalCommand(command)){
							releaseShutdownGate();
						}
						ProfilingData response = runCommand(command);

						if (response != null) {
							try {
								response = processResponse(response, command);
							}
							catch(Throwable t) {
								throw new WrappedException(t);
							}
							if ( response instanceof UnreadableRecord ) {
								if (DEBUG) {
									System.err.println("raising processed event " + response.getCommandType());
								}
								dispatchEvent(new AgentComEvent(this, EventType.COMMAND_PROCESSED, response), command.listener);
							} else {
								if (DEBUG) {
									System.err.println("raising event " + response.getCommandType());
								}
								dispatchEvent(new AgentComEvent(this, EventType.DATA_AVAILABLE, response), command.listener);
							}
							// Probe names are updated after the event is dispatched, so the
							// listener of the descriptions reply sees the old names.
							updateProbeNames(response);
						}

						// Removing the finished command and notifying waiters is what lets
						// waitForPendingEvents return.
						synchronized (commandQueue) {
							commandQueue.removeFirst();
							commandQueue.notifyAll();
						}
					} while (!isTerminalCommand(command));
					// A normal end after a terminal command is funneled through the IOException
					// handler below, which fires CONNECTION_LOST.
					throw new DisconnectException();
				}
			}
		}
		catch (IOException e) {
			// UTF format errors are always printed; other IO errors are printed only with
			// zendeno.printAllCommExceptions, and DisconnectException never is.
			if (e instanceof UTFDataFormatException || (printCommExceptions && !(e instanceof DisconnectException))) {
				e.printStackTrace();
			}
			closeOnError();
			fireEvent(new AgentComEvent(this, EventType.CONNECTION_LOST, null));
		}
		catch (WrappedException f){
			// WrappedException comes from processResponse or local command handling; its cause is
			// reported with heapDumpFile attached.
			closeOnError();
			Throwable reason = f.getCause();
			reason.printStackTrace();
			fireEvent(new AgentComEvent(this, EventType.UNRECOVERABLE_ERROR, new DataFileException(reason, heapDumpFile)));
		}
		catch (Throwable e) {
			if(printCommExceptions || e instanceof Error || e instanceof NullPointerException || e instanceof IllegalArgumentException) {
				e.printStackTrace();
			}
			closeOnError();
			fireEvent(new AgentComEvent(this, EventType.CONNECTION_LOST, null));
			// OutOfMemoryError is rethrown only after CONNECTION_LOST has been fired.
			if(e instanceof OutOfMemoryError) {
				e.printStackTrace();
				throw (OutOfMemoryError)e;
			}
		}
		finally {
			// Disarming wakes any setSuspended caller still waiting in the gate.
			monitor.disarm();
		}
	}

	/**
	 * DISCONNECT, KILL and INTERRUPT end the run loop.
	 */
	protected static boolean isTerminalCommand(Command command) {
		//noinspection RedundantIfStatement
		if(command.type == CommandType.DISCONNECT
				|| command.type == CommandType.KILL
				|| command.type == CommandType.INTERRUPT) {

			return true;
		}
		return false;
	}

	/**
	 * Releasing the gate first disposes the analysis session and deletes analysisFile; a failure
	 * while closing the transport is ignored.
	 */
	protected void closeOnError() {
		releaseShutdownGate();
		try {
			closeConnection();
		}
		catch(Throwable ignored){
		}
	}

	/**
	 * Sends GET_LIBRARY_VERSION with event id 0 and then reads an int and a version string. A
	 * version answer of "41" is accepted and the marker is written back; "40" prints the mismatch
	 * and fires WRONG_LIBRARY_VERSION, and a non-numeric answer does the same after a stack trace.
	 */
	protected boolean checkProtocolVersion() throws IOException {
		boolean ok = false;
		commandWriter.writeInt(CommandType.GET_LIBRARY_VERSION.getId());
		commandWriter.writeInt(0);
		commandWriter.flush();
		int magic = commandReader.readInt();
		// 0xCAFED00D marks a valid version answer and is echoed back on success
		if(magic != 0xCAFED00D) {
			System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magic));
			fireEvent(new AgentComEvent(this, EventType.INVALID_LIBRARY_VERSION_ANSWER, null));
			return false;
		}
		try {
			String libVersion = commandReader.readUTF();
			// agentVersion keeps the parsed value even when it does not match.
			agentVersion = Integer.parseInt(libVersion);
			ok = agentVersion == 41;
			if(!ok) {
				System.err.println("incompatible protocol version: library: " + agentVersion + " frontend: " + 41);
			}
		} catch(NumberFormatException e) {
			e.printStackTrace();
			ok = false;
		}
		if(ok) {
			commandWriter.writeInt(0xCAFED00D);
			commandWriter.flush();
			return true;
		} else {
			fireEvent(new AgentComEvent(this, EventType.WRONG_LIBRARY_VERSION, null));
			return false;
		}
	}

	/**
	 * Must run after the version check. The reply begins with the server time, then an int, long
	 * and int that are skipped; the id size and long marker are installed on both reader and
	 * writer, so later pointers and marked longs are encoded the same way in both directions.
	 */
	protected void readIdSize() throws IOException {
		commandWriter.writeInt(CommandType.ID_SIZE.getId());
		commandWriter.writeInt(0);
		commandWriter.flush();

		serverTime = commandReader.readLong();
		commandReader.readInt();
		commandReader.readLong();
		commandReader.readInt();
		idSize = commandReader.readInt();
		commandReader.setPointerSize(idSize);
		commandWriter.writeIdSize(idSize);
		long marker = commandReader.readLongMarker();
		commandReader.setLongMarker(marker);
		commandWriter.writeLongMarker(marker);
	}

	/**
	 * Order is version check, id size exchange, load info exchange. Each failure closes the
	 * connection and returns false.
	 */
	private boolean performHandshake() throws IOException {
		if (!checkProtocolVersion()){
			closeConnection();
			return false;
		}

		readIdSize();

		if (!exchangeLoadInfo(commandWriter, commandReader)) {
			closeConnection();
			return false;
		}

		return true;
	}

	/**
	 * Hook for subclasses to exchange extra data during the handshake; the default accepts without
	 * exchanging anything.
	 */
	protected boolean exchangeLoadInfo(DataWriter out, VersionedDataInput in) throws IOException {
		return true;
	}

	@Override
	public void clearEventListener() {
		eventListener = null;
	}

	@Override
	public int queueCommand(CommandType type) {
		return queueCommand(type, (SnapshotSerializable)null);
	}

	@Override
	public int sendCommand(CommandType type) {
		return sendCommand(type, null, null);
	}

	@Override
	public int sendCommand(CommandType type, SnapshotSerializable payload) {
		return sendCommand(type, payload, null);
	}

	@Override
	public int sendCommand(CommandType type, SnapshotSerializable payload, AgentComListener listener) {
		synchronized (commandQueue) {
			for (Command command : commandQueue) {
				if(command.type == type) {
					return -1;
				}
			}
			return queueCommand(type, payload, listener);
		}
	}

	@Override
	public int queueCommand(CommandType type, SnapshotSerializable payload) {
		return queueCommand(type, payload, null);
	}

	@Override
	public int queueCommand(CommandType type, SnapshotSerializable payload, AgentComListener listener) {
		if(payload instanceof TransferAwareSerializable){
			((TransferAwareSerializable)payload).setTempTransfer(tempTransferEnabled);
		}
		int id;
		synchronized (commandQueue) {

			Command command = new Command(type, payload, listener, ++commandCounter);
			commandQueue.add(command);
			if (DEBUG) {
				System.err.println("added command " + type + " to commandList, id " + command.eventId);
			}
			commandQueue.notifyAll();
			id = command.eventId;
		}
		return id;
	}

	/**
	 * Runs the command on the caller's thread while holding the queue lock, so the run loop cannot
	 * take or remove commands meanwhile. The result is returned directly: no processResponse and
	 * no events. The id is still taken from commandCounter.
	 */
	public ProfilingData sendCommandAndWait(CommandType type, SnapshotSerializable payload) throws IOException {
		ProfilingData response;
		synchronized (commandQueue) {
			response = runCommand(new Command(type, payload, null, ++commandCounter));
		}
		return response;
	}

	/**
	 * Synchronized on this connection, so commands from the run loop and sendCommandAndWait never
	 * interleave on the streams. Returns null when not attached. A NativeIoException, as thrown by
	 * checkInterrupt, also yields null, so an interrupted command raises no event.
	 */
	protected synchronized ProfilingData runCommand(Command command) throws IOException {
		if (DEBUG) {
			System.err.println("executing command " + command.type + ", event id " + command.eventId + ", attached " + attached);
		}
		ProfilingData response = null;

		try {
			if (attached) {
				if (isHandledByJava(command) ) {
					response = handleCommand(command);
					if(DEBUG) {
						System.err.println("handled java command " + command.type + ", event id " + command.eventId);
					}
				}
				else {
					response = sendToAgent(command);
				}
			}
		}
		catch (NativeIoException ignored) {
		}

		return response;
	}

	/**
	 * Header: type id, event id, then the payload length written three times, followed by a flush.
	 * A true answer asks for resync and a restart. Next come the CRC and the payload, and a second
	 * true answer restarts the whole exchange. For example, a 12-byte payload sends a 20-byte
	 * header and then 16 bytes.
	 */
	private ProfilingData sendToAgent(Command command) throws IOException {
		while (true) {
			outputStream.resetCount();
			commandWriter.writeInt(command.type.getId());
			commandWriter.writeInt(command.eventId);

			byte[] payload = serializeCommand(command);
			commandWriter.writeInt(payload.length);
			commandWriter.writeInt(payload.length);
			commandWriter.writeInt(payload.length);

			commandWriter.flush();

			boolean lenResync = commandReader.readBoolean();
			if(lenResync) {
				if (DEBUG) {
					System.err.println("wrong length for command " + command.type + " (" + outputStream.getCount() + " bytes), event id " + command.eventId);
				}
				sendResyncMarker();
				continue;
			}

			CRC32 crc32 = new CRC32();
			crc32.reset();

			crc32.update(payload);

			// CRC32.getValue returns an unsigned 32-bit value in a long; the cast keeps its low 32
			// bits as the int sent on the wire.
			int crc = (int)crc32.getValue();
			commandWriter.writeInt(crc);
			commandWriter.write(payload);

			commandWriter.flush();

			boolean crcResync = commandReader.readBoolean();
			if(crcResync) {
				if (DEBUG) {
					System.err.println("wrong crc for command " + command.type + " (" + outputStream.getCount() + " bytes), event id " + command.eventId);
				}
				sendResyncMarker();
			} else {
				break;
			}
		}

		if (DEBUG) {
			System.err.println("wrote command " + command.type + " (" + outputStream.getCount() + " bytes), event id " + command.eventId);
		}

		//read the response from agent
		return readResponse(commandReader);
	}

	/**
	 * Writes 1000 zero bytes and then a 1. No flush happens here, so the marker goes out together
	 * with the next header written by the retry loop.
	 */
	private void sendResyncMarker() throws IOException {
		for(int i=0; i < 1000; i++){
			commandWriter.write(0);
		}
		commandWriter.write(1);
	}

	/**
	 * Serializes into a separate buffer with the same id size and agent version, so the length and
	 * CRC are known before anything is sent. A null payload becomes an empty array.
	 */
	private byte[] serializeCommand(Command command) throws IOException {
		byte[] payload;
		if(command.payload != null){
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
			VersionedDataOutput buf = new VersionedDataOutput(bufferStream);
			buf.writeIdSize(idSize);
			command.payload.write(buf, getAgentVersion());
			buf.flush();
			payload = bufferStream.toByteArray();
		} else {
			payload = new byte[0];
		}
		return payload;
	}

	/**
	 * Commands are taken one by one by this thread, so the ones queued while a response is being
	 * processed already wait for it; nothing more is held here.
	 */
	protected void lockCommands() {
	}

	protected void setEventId(int id) {
		currentCommandId = id;
	}

	/**
	 * Runs the command in the local analysis session and returns null when there is none.
	 * Responses are stamped with type, event id and current time. NativeIoException passes through
	 * to runCommand; other failures are wrapped and become UNRECOVERABLE_ERROR in run.
	 */
	protected ProfilingData handleCommand(Command command) throws IOException {
		currentCommandId = command.eventId;

		if (analysisSession == null) {
			return null;
		}

		try {
			ProfilingData response = analysisSession.execute(command.type, command.payload);
			if (response != null) {
				response.setCommandType(command.type);
				response.setEventId(command.eventId);
				response.setTimeStamp(System.currentTimeMillis());
			}
			return response;
		} catch (NativeIoException e) {
			throw e;
		} catch (RuntimeException | Error | IOException e) {
			throw new WrappedException(e);
		}
	}

	/**
	 * Reported on the global listener together with heapDumpFile.
	 */
	public void reportBackgroundError(Throwable t, String message) {
		fireEvent(new AgentComEvent(this, EventType.BACKGROUND_ERROR, new DataFileException(t, heapDumpFile, message)));
	}

	/**
	 * Consumes the interrupt flag by throwing NativeIoException. Because reportProgress calls it,
	 * a long local analysis stops at its next progress report.
	 */
	public void checkInterrupt(){
		if(interruptRequested){
			interruptRequested = false;
			throw new NativeIoException();
		}
	}

	public void reportProgress(ProgressStage stage, int percent, String message) {
		reportProgress(stage, percent, currentCommandId, message);
	}

	/**
	 * The interrupt check comes first, so it happens even for duplicate progress. A repeat of the
	 * same stage and percent sends nothing. Copying the listener to a local guards against
	 * clearEventListener running between the null check and the call.
	 */
	public void reportProgress(ProgressStage newStage, int newPercent, int commandId, String message) {
		checkInterrupt();
		if(newStage == status && newPercent == statusCode){
			return;
		}
		status = newStage;
		statusCode = newPercent;

		AgentComListener listener = eventListener;
		if(listener != null) {
			try {
				listener.onAgentEvent(new AgentComEvent(this, newStage, newPercent, commandId, message));
			} catch (Throwable t){
				t.printStackTrace();
			}
		}
	}

	protected boolean isHandledByJava(Command command) {
		return analysisSession != null && analysisSession.supports(command.type, command.payload);
	}

	protected void sleepMillis(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * CONNECTION_ESTABLISHED sets the connection flag. A fatal event first goes to the listener of
	 * every queued command, then to the given listener or, if that is null, the global one.
	 * Exceptions thrown by listeners are printed and not propagated.
	 */
	protected void dispatchEvent(AgentComEvent event, AgentComListener listener) {
		if ( event.getType() == EventType.CONNECTION_ESTABLISHED ) {
			connectionEstablished = true;
		}
		if ( event.getType().isFatal()) {
			synchronized (commandQueue) {
				for (Command command : commandQueue) {
					if (command.listener != null) {
						try {
							command.listener.onAgentEvent(event);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (listener == null) {
			listener = eventListener;
		}
		if (listener != null) {
			try {
				listener.onAgentEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void fireEvent(AgentComEvent event) {
		dispatchEvent(event, null);
	}

	@Override
	public AgentState getAgentState() {
		return state;
	}

	@Override
	public JvmtiVersion getAgentType() {
		return jvmtiVersion;
	}

	@Override
	public boolean isNativeFlag() {
		return nativeFlag;
	}

	@Override
	public boolean isHotSpot16Plus() {
		return (vmName.startsWith("Java HotSpot") || vmName.startsWith("OpenJDK")) && (vmVersion.compareTo("1.6") >= 0);
	}

	@Override
	public int getIdSize() {
		return idSize;
	}

	/**
	 * Returns once the run loop has removed the last command after dispatching its events. An
	 * interrupt is printed and waiting continues.
	 */
	@Override
	public void waitForPendingEvents() {
		if(DEBUG) {
			System.err.println("wait for pending events");
		}
		synchronized (commandQueue) {
           while (!commandQueue.isEmpty()){
			   try {
				   commandQueue.wait();
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
           }
		}
		if(DEBUG) {
			System.err.println("no more pending events");
		}
	}

	@Override
	public List<SampleSeries.AdditionalTelemetryInfo> getAdditionalTelemetryInfos() {
		return probeList;
	}

	@Override
	public void setAdditionalTelemetryInfos(List<SampleSeries.AdditionalTelemetryInfo> probeList) {
		this.probeList = probeList;
	}

	@Override
	public RecordingType getRecordingType() {
		return instrumentationMode;
	}

	@Override
	public boolean hasTreeData() {
		return true;
	}

	@Override
	public boolean hasAnalysis() {
		return analysisSession != null;
	}

	@Override
	public boolean isRetainedReady() {
		return analysisSession != null && analysisSession.hasRetained();
	}

	@Override
	public boolean hasExtendedAnalysis() {
		return analysisSession != null && analysisSession.isUsingIds();
	}

	@Override
	public MonitorOwnerLoader getMonitorUsage() {
		return monitorUsage;
	}

	@Override
	public boolean isConnectionEstablished() {
		return connectionEstablished;
	}

	public void registerSession(HeapAnalysisSession session){
		this.analysisSession = session;
	}

	protected AnalysisSession getDataSource() {
		return analysisSession;
	}

	@Override
	public int getAnalysisIdSize() {
		// Integer.MAX_VALUE stands for no session.
		return analysisSession == null ? Integer.MAX_VALUE : analysisSession.getIdSize();
	}

	@Override
	public ProfilerConfig getConfig() {
		return ProfilerConfig.getInstance();
	}

	@Override
	public boolean isSecure() {
		// Reports local mode as secure.
		return localMode;
	}

	public boolean isLocalMode() {
		return localMode;
	}

	/**
	 * Id 0 returns null. For any other id, the live ProbeName is reused if it has not been
	 * collected; otherwise a new one with a null name replaces the cleared reference. The purger
	 * thread is started on the first lookup.
	 */
	@Override
	public ProbeName getProbeName(final int id) {
		if (id == 0) {
			return null;
		}
		ProbeName ref;
		synchronized (probeLock) {
			if (purger == null) {
				purger = new DescriptorPurger();
				purger.start();
			}
			WeakReference<ProbeName> weakRef = probeRefs.get(id);
			if (weakRef == null) {
				ref = new ProbeName(id, null);
				weakRef = new WeakReference<>(ref);
				probeRefs.put(id, weakRef);
			} else {
				ref = weakRef.get();
				if (ref == null) {
					ref = new ProbeName(id, null);
					weakRef = new WeakReference<>(ref);
					probeRefs.put(id, weakRef);
				}
			}
		}

		return ref;
	}

	/**
	 * New names get the next probeCounter id. For example, "a" gets 1 and "b" gets 2; if "a" has
	 * been collected, asking for it again gives it 3.
	 */
	@Override
	public ProbeName findProbeName(final String name) {
		if (name == null) {
			return null;
		}
		ProbeName ref;
		synchronized (probeLock) {
			if (purger == null) {
				purger = new DescriptorPurger();
				purger.start();
			}
			WeakReference<ProbeName> weakRef = probeRefsByName.get(name);
			if (weakRef == null) {
				ref = new ProbeName(++probeCounter, name);
				weakRef = new WeakReference<>(ref);
				probeRefsByName.put(name, weakRef);
			} else {
				ref = weakRef.get();
				if (ref == null) {
					ref = new ProbeName(++probeCounter, name);
					weakRef = new WeakReference<>(ref);
					probeRefsByName.put(name, weakRef);
				}
			}
		}

		return ref;
	}

	@Override
	public int getAgentVersion() {
		return agentVersion;
	}

	/**
	 * Daemon thread that wakes once a minute and removes cleared weak references from both probe
	 * maps under probeLock. Whether the connection thread is alive is checked only after each
	 * sleep.
	 */
	public class DescriptorPurger extends Thread {
		public DescriptorPurger() {
			super("descriptor_purger");
			setDaemon(true);
		}

		@Override
		public void run() {
			// runs as long as the owning connection thread is alive
			while ( AgentConnection.this.isAlive()) {
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (probeLock) {
					Iterator<Map.Entry<String, WeakReference<ProbeName>>> mapEntry = probeRefsByName.entrySet().iterator();
					while ( mapEntry.hasNext()) {
						if ( null == mapEntry.next().getValue().get()) {
							mapEntry.remove();
						}
					}
					IntMapIterator<WeakReference<ProbeName>> it = probeRefs.iterator();
					while ( it.hasNext()) {
						it.next();
						if ( null == it.value().get()) {
							it.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Armed while run is executing. release disposes the analysis session, keeping any failure as
	 * the error, deletes analysisFile, and disarms. awaitError blocks until disarm or one hour
	 * (3600000 ms) and then rethrows the stored error.
	 */
	private class ShutdownGate {
		private Throwable error;
		private boolean armed;

		public synchronized void awaitError() throws InterruptedException, IOException {
			// Returns at once when there is no session to dispose or the loop is not running.
			if(analysisSession == null || !armed){
				return;
			}
			wait(3600000);
			if(error instanceof IOException) {
				throw ((IOException)error);
			}
			if(error instanceof RuntimeException) {
				throw (RuntimeException)error;
			}
			if(error instanceof Error) {
				throw (Error)error;
			}
			// Any other Throwable, such as a checked non-IO exception, is wrapped in a
			// RuntimeException.
			if(error != null) {
				throw new RuntimeException(error);
			}
		}

		/**
		 * The finally block disarms and wakes waiters even if deleting the file throws.
		 */
		public synchronized void release() {
			try {
				if (analysisSession != null) {
					try {
						analysisSession.dispose();
					} catch (Throwable throwable) {
						error = throwable;
					}

					analysisSession = null;
				}
				if (analysisFile != null) {
					analysisFile.delete();
				}
			}
			finally{
				disarm();
			}
		}

		public synchronized void arm() {
			armed = true;
		}

		public synchronized void disarm() {
			armed = false;
			notifyAll();
		}
	}
}
