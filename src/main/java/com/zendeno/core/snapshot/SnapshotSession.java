/*
 * Opens a snapshot file through a LogConfig session from SessionFactory and turns its asynchronous
 * agent events into blocking calls. Each request replaces a one-shot CountDownLatch, starts work
 * by queueing a command, or by calling reader.close() during load, and then waits. onAgentEvent
 * counts the latch down when data or an error arrives, and passes the outcome back through the
 * volatile result and failed fields. Because there is only one latch and one result field,
 * requests must run one at a time. Each load method runs once, guarded by its flag, and copies
 * threads, telemetry feeds or probe series into the Snapshot model.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.ProbeNameByIndex;
import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.agent.util.collections.stats.IntList;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.session.LogConfig;
import com.zendeno.core.session.SessionFactory;
import com.zendeno.core.data.ObjectLoader;
import com.zendeno.core.data.ObjectStore;
import com.zendeno.core.data.ProbeDataSet;
import com.zendeno.core.data.ProbeTelemetryData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.data.ThreadSnapshots;
import com.zendeno.core.comm.SnapshotFileInfo;
import com.zendeno.core.event.ProgressEvent;
import com.zendeno.core.event.ProgressListener;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.event.AgentComListener;
import com.zendeno.core.comm.listener.TelemetryBuilder;
import com.zendeno.core.heap.HeapRecord;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.model.ProfilerConfig;
import com.zendeno.core.series.ConfigSource;
import com.zendeno.core.series.ProbeData;
import com.zendeno.core.series.ProbeSeries;
import com.zendeno.core.series.Snapshot;
import com.zendeno.core.series.ThreadEntry;
import com.zendeno.core.telemetry.AbstractTelemetry;
import com.zendeno.core.telemetry.MultiProbeTelemetry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SnapshotSession implements ProbeNameByIndex, AgentComListener, ConfigSource {

    /**
     * Once a load method succeeds it returns early on later calls. threadsLoaded is also set when
     * handleData applies thread descriptions that arrive without being requested.
     */
    private boolean threadsLoaded = false;

    private boolean classesLoaded = false;

    private boolean telemetryLoaded = false;

    private boolean probesLoaded = false;

    private final MappingType mapping;

    private final File tempDir;

    private ProgressListener listener;

    private File file;

    private LogConfig reader;

    private Snapshot model;

    /**
     * resetLatch replaces this before each wait, and onAgentEvent counts down whichever latch is
     * current.
     */
    private CountDownLatch loadLatch;

    /**
     * Opens with readOptions 31, not read-only, no mapping, and no temporary directory or
     * listener.
     */
    public static SnapshotSession open(File file, String password)
        throws SnapshotException {
        return open(file, 31, false, MappingType.NONE, null, password, null);
    }

    public static SnapshotSession open(File file, int readOptions,
                                          boolean readOnly, MappingType mapping, File tempDir, String password,
                                          ProgressListener listener) throws SnapshotException {
        // Checks the file before any session is created and fails at once if the file is not
        // supported.
        if (!SnapshotFileInfo.supportsFile(file)) {
            throw new SnapshotException(
                "The snapshot file\n\n" + file.getPath()
                    + "\n\nis corrupted.");
        }
        SnapshotSession session = new SnapshotSession(file, mapping, tempDir, listener);
        session.load(readOptions, password, readOnly);
        return session;
    }

    /**
     * Written in onAgentEvent and read by the thread waiting in execute or load once the latch is
     * released.
     */
    private volatile boolean failed;

    private volatile ProfilingData result;

    private volatile CommandType command;

    private SnapshotSession(File file, MappingType mapping, File tempDir,
                            ProgressListener listener) {
        this.file = file;
        this.mapping = mapping;
        this.tempDir = tempDir;
        this.listener = listener;
        model = new Snapshot(null, this);
    }

    public File getFile() {
        return file;
    }

    public Snapshot getModel() {
        return model;
    }

    /**
     * This and the other getters delegate to reader. The constructor is private and open always
     * runs load first, so any session returned by open has a reader.
     */
    @Override
    public ProfilerConfig getConfig() {
        return reader.getConfig();
    }

    public ObjectLoader getSnapshotInfo() {
        return reader.getStatistics();
    }

    public ObjectStore getDataSource() {
        return reader.getTreeModel();
    }

    public Map<Integer, String> getTypeNames() {
        return reader.getThreadNames();
    }

    public Collection<FrontendProbeMetaData> getProbes() {
        return reader.getProbeDescriptors().values();
    }

    public FrontendProbeMetaData findProbe(String name) {
        return (FrontendProbeMetaData) reader.getProbeDescriptors().get(name);
    }

    /**
     * When the reader has no extra telemetry list yet, runs TELEMETRY_DATA and ignores its result.
     * It then returns whatever list the reader holds, which may still be null.
     */
    public List<SampleSeries.AdditionalTelemetryInfo> getTelemetryData() {
        if (reader.getAdditionalTelemetryInfos() == null) {
            execute(CommandType.TELEMETRY_DATA, null);
        }
        return reader.getAdditionalTelemetryInfos();
    }

    /**
     * Suspends the reader. IOException and InterruptedException are printed, not thrown.
     */
    public void close() {
        try {
            reader.setSuspended(true);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The latch is reset before reader.close(), so a completion event raised during that call
     * still finds a latch to release. failed can be set either by an UNRECOVERABLE_ERROR event or
     * by a SnapshotData event that reports failure.
     */
    private void load(final int readOptions, String password, boolean readOnly)
        throws SnapshotException {
        reader = SessionFactory.createSession(this, readOnly, file, readOptions,
            model, null, password, false, mapping, tempDir);
        if (reader == null) {
            throw new SnapshotException("The file\n\n" + file.getPath()
                + "\n\ndoes not have a valid snapshot file format.");
        }
        resetLatch();
        reader.close();
        awaitLatch();
        if (failed) {
            throw new SnapshotException("The snapshot file\n\n"
                + file.getPath() + "\n\ncould not be loaded.");
        }
    }

    /**
     * Only the command's side effect matters; its result is ignored.
     */
    public void loadClasses() {
        if (classesLoaded) {
            return;
        }
        execute(CommandType.GET_CLASSES, null);
        classesLoaded = true;
    }

    /**
     * applyThreadDescriptions checks the flag again, because handleData may already have applied
     * descriptions that arrived during another command.
     */
    public void loadThreads() {
        if (threadsLoaded) {
            return;
        }
        ThreadSnapshots descriptions = (ThreadSnapshots) execute(
            CommandType.THREAD_DESCRIPTIONS, null);
        applyThreadDescriptions(descriptions);
    }

    /**
     * Threads already in the model are updated in place by id, and unknown ids are appended as new
     * entries. Stack traces are added to the model's records first.
     */
    private void applyThreadDescriptions(ThreadSnapshots descriptions) {
        if (threadsLoaded) {
            return;
        }
        addThreads(descriptions.getStackTraces());
        List<ThreadEntry> threads = model.getThreads();
        for (ThreadDetails info : descriptions.getThreads()) {
            Long id = info.getThreadId();
            ThreadEntry thread = model.findThread(id);
            if (thread != null) {
                thread.setValue(info);
            } else {
                threads.add(new ThreadEntry(info));
            }
        }
        threadsLoaded = true;
    }

    /**
     * Builds one TelemetryBuilder over the samples and lets every feed of the model fill itself
     * from it. The sample stack traces are then added to the records.
     */
    public void loadTelemetry() {
        if (telemetryLoaded) {
            return;
        }
        SampleSeries samples = (SampleSeries) execute(
            CommandType.TELEMETRY_DATA, null);
        AbstractTelemetry[] feeds = model.getFeeds();
        TelemetryBuilder distributor = new TelemetryBuilder(
            this, samples);
        for (AbstractTelemetry feed : feeds) {
            feed.fill(distributor);
        }
        addThreads(samples.getStackTraces());
        telemetryLoaded = true;
    }

    private void addThreads(HeapRecord[] snapshots) {
        model.getRecords().addAll(Arrays.asList(snapshots));
    }

    /**
     * Probe descriptions are fetched first, so getProbes covers the current set before the
     * telemetry data is matched to it by probe name. Probes with no matching data are skipped.
     */
    public void loadProbeTelemetry() {
        if (probesLoaded) {
            return;
        }
        execute(CommandType.GET_PROBE_DESCRIPTIONS, null);
        ProbeTelemetryData telemetryData = (ProbeTelemetryData) execute(
            CommandType.GET_PROBE_TELEMETRIES_DATA, null);
        for (FrontendProbeMetaData probeDescription : getProbes()) {
            String probe = probeDescription.getProbeName();
            ProbeData probeData = model.getOrCreateProbeData(probe,
                probeDescription);
            ProbeTelemetryData.SingleProbeData singleData = findProbeTelemetry(probe,
                telemetryData);
            if (singleData != null) {
                List<MultiProbeTelemetry> markers = probeData.getMarkers();
                if (markers.isEmpty()) {
                    groupTelemetries(markers, telemetriesOf(probeDescription));
                }
                // Shifts every sample time by the start time divided by 10000. For example, a
                // start time of 1230000 gives an offset of 123, so time 5 becomes 128.
                int offset = (int) (getStartTime() / 10000);
                int[] times = telemetryData.getTelemetryTimes().toArray();
                for (int i = 0; i < times.length; i++) {
                    times[i] += offset;
                }
                // Series are stored flat across markers. A marker with 2 entries takes series 0
                // and 1, and the next marker with 3 entries takes series 2 to 4. Within a marker,
                // entry key i maps to series idx plus i.
                int idx = 0;
                for (MultiProbeTelemetry marker : markers) {
                    LinkedHashMap seriesMap = marker
                        .getEntries();
                    IntList[] series = singleData.getData();
                    int count = seriesMap.size();
                    for (int i = 0; i < count; i++) {
                        int seriesIdx = idx + i;
                        IntList values = series[seriesIdx];
                        com.zendeno.core.series.ProbeSeries dest = (com.zendeno.core.series.ProbeSeries) seriesMap
                            .get(Integer.valueOf(i));
                        dest.addSamplesWithOffset(values.toArray(), times,
                            singleData.getStartIndex());
                    }
                    idx += count;
                }
            }
        }
        probesLoaded = true;
    }

    private List<ProbeTelemetry> telemetriesOf(FrontendProbeMetaData description) {
        return description.getTelemetries();
    }

    /**
     * A group header (type TYPE_NONE, which has no line of its own) opens a new group and sets its
     * hide flag; following telemetries join that group. A telemetry seen before any group is added alone, using the
     * current hide flag, which is then reset.
     */
    private void groupTelemetries(
        List<MultiProbeTelemetry> result, List<ProbeTelemetry> telemetries) {
        // For example, telemetries A, a stacked header H, B, C, a non-stacked header G, then D
        // give groups [A] with false, [B, C] with true and [D] with false. A header with no
        // telemetries after it still adds an empty group, because flushGroup only checks for null.
        List<ProbeTelemetry> currentGroup = null;
        boolean allowHide = false;
        for (ProbeTelemetry telemetry : telemetries) {
            if (telemetry.getType() == ProbeTelemetry.TYPE_NONE) {
                flushGroup(currentGroup, result, allowHide);
                boolean hideDecision = telemetry.isStacked();
                allowHide = hideDecision;
                currentGroup = new ArrayList<ProbeTelemetry>();
            } else if (currentGroup != null) {
                currentGroup.add(telemetry);
            } else {
                addGroup(
                    result,
                    Collections
                        .singletonList(telemetry),
                    allowHide);
                allowHide = false;
            }
        }
        flushGroup(currentGroup, result, allowHide);
    }

    private void flushGroup(List<ProbeTelemetry> currentGroup,
                            List<MultiProbeTelemetry> result, boolean show) {
        if (currentGroup != null) {
            addGroup(result, currentGroup, show);
        }
    }

    private void addGroup(List<MultiProbeTelemetry> result,
                          List<ProbeTelemetry> currentGroup, boolean allowHide) {
        // Every group receives this session's reader as its LogConfig.
        MultiProbeTelemetry multiTelemetry = new MultiProbeTelemetry(
            currentGroup, allowHide, getReader());
        result.add(multiTelemetry);
    }

    /**
     * Returns the first entry whose name equals the probe name, or null when there is none.
     */
    private ProbeTelemetryData.SingleProbeData findProbeTelemetry(String probe,
                                                           ProbeTelemetryData telemetryData) {
        for (ProbeTelemetryData.SingleProbeData singleData : telemetryData.getProbeData()) {
            if (singleData.getName().equals(probe)) {
                return singleData;
            }
        }
        return null;
    }

    /**
     * result is cleared so that a previous command's value cannot be returned. command is set
     * before queueing so handleData can filter events against it. The latch is reset before
     * queueing so a fast reply is not missed. The return value is null when the event that
     * released the wait was SnapshotData.
     */
    public ProfilingData execute(CommandType type, SnapshotSerializable data)
        throws RuntimeException {
        result = null;
        command = type;
        resetLatch();
        reader.queueCommand(type, data);
        awaitLatch();
        if (failed) {
            throw new RuntimeException("an error occurred during execution of command " + type.name());
        }
        return result;
    }

    public long getStartTime() {
        return reader.getServerTime();
    }

    public long getDuration() {
        return reader.getLiveTime();
    }

    private void resetLatch() {
        loadLatch = new CountDownLatch(1);
    }

    /**
     * On interruption the trace is printed and the wait ends early, so the caller sees whatever
     * result and failed hold at that moment.
     */
    private void awaitLatch() {
        try {
            loadLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unrecoverable error sets failed and releases the waiting caller. Event types not listed
     * here are ignored.
     */
    @Override
    public void onAgentEvent(AgentComEvent event) {
        switch (event.getType()) {
            case DATA_AVAILABLE:
                handleData(event);
                break;
            case PROGRESS_INFO:
                handleProgress(event);
                break;
            case UNRECOVERABLE_ERROR:
                failed = true;
                loadLatch.countDown();
                break;
            default:
        }
    }

    /**
     * A ProbeDataSet that arrives outside GET_PROBE_DESCRIPTIONS is dropped. A ThreadSnapshots
     * that arrives outside THREAD_DESCRIPTIONS is applied to the model. Neither case releases the
     * latch. SnapshotData only sets failed from its own flag, and any other data becomes the
     * result before the waiter is released.
     */
    private void handleData(AgentComEvent event) {
        ProfilingData data = event.getData();

        if ((command != CommandType.GET_PROBE_DESCRIPTIONS && data instanceof ProbeDataSet)) {
            return;
        }

        if (command != CommandType.THREAD_DESCRIPTIONS
            && data instanceof ThreadSnapshots) {
            applyThreadDescriptions((ThreadSnapshots) data);
            return;
        }

        if (data instanceof SnapshotData) {
            failed = data.isFailed();
        } else {
            result = data;
        }
        loadLatch.countDown();
    }

    /**
     * Progress is forwarded only when a listener was given at open, with this session as the event
     * source.
     */
    private void handleProgress(AgentComEvent event) {
        if (listener != null) {
            ProgressEvent
                progressEvent = new ProgressEvent(this,
                    event.getTotal(), event.getState(),
                    event.getProgress(), event.getMessage());
            listener.onProgress(progressEvent);
        }
    }

    public boolean isValid() {
        return reader.isConnectionEstablished();
    }

    public LogConfig getReader() {
        return reader;
    }

    /**
     * Returns the probe's description text, or null when the reader has no probe at that index.
     */
    public String getProbeName2(int index) {
        ProbeName probeDescription = reader.getProbeName(index);
        return probeDescription == null ? null : probeDescription.getDescription();
    }

    @Override
    public ProbeName getProbeName(int index) {
        return reader.getProbeName(index);
    }
}
