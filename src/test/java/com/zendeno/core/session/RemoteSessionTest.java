/*
 * Starts the agent in this JVM once, with a configuration holding session 5 and no probes or
 * triggers. Each test then starts an AgentListener on a free loopback port and connects a remote
 * session to it. next(EventType) skips queued events until one of the given type arrives.
 * next(Class) repeats that for DATA_AVAILABLE until the data is of the wanted kind. The answers
 * are checked against what this JVM reports directly: probe names, thread count, heap use, the
 * current thread, and the first probe written to a saved snapshot. The last test checks retries
 * and a timeout against a closed port.
 */
package com.zendeno.core.session;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.host.AgentListener;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.util.JvmMetricsSampler;
import com.zendeno.core.comm.listener.TelemetryBuilder;
import com.zendeno.core.data.ProbeDataSet;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SampleSeries;
import com.zendeno.core.data.SnapshotStoreData;
import com.zendeno.core.data.ThreadSnapshots;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.event.AgentComEvent.EventType;
import com.zendeno.core.recording.ResourceRequest;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.telemetry.AbstractTelemetry;
import com.zendeno.core.telemetry.TelemetryType;
import com.zendeno.core.series.Snapshot;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A front end connecting over loopback to the stand-in of the agent's listener, the agent running in this JVM.
 */
public class RemoteSessionTest {

    /**
     * JUnit makes a new instance for each test, so each test reads its own queue.
     */
    private final BlockingQueue<AgentComEvent> events = new LinkedBlockingQueue<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startAgent() throws IOException {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        File config = File.createTempFile("agent", ".xml");
        config.deleteOnExit();
        try (FileWriter out = new FileWriter(config)) {
            out.write("<config><sessions><session id=\"5\"><probes/><triggers/></session></sessions></config>");
        }
        // The agent is started from the written file with session id 5, before any listener is
        // created.
        Agent.start(config.getPath(), 5, null);
    }

    @Test
    public void liveConnectionAnswersUntilThePeerStops() throws Exception {
        // Port 0 lets the system choose a free port, which getPort() reports for the connection.
        AgentListener peer = AgentListener.start(0);
        LogConfig connection = SessionFactory.createRemoteSession("127.0.0.1", peer.getPort(), 3,
                info -> new ResourceRequest(false), events::add, false);
        connection.close();
        next(EventType.CONNECTION_ESTABLISHED);

        ProbeDataSet probes = (ProbeDataSet) next(ProbeDataSet.class);
        List<String> names = new ArrayList<>();
        // Only unsuppressed contexts are collected, in array order, because the probe descriptions
        // must list the same names in the same order.
        for (ProbeContext2 context : ProbeHandler.getJavaCollector().allContexts) {
            if (!context.isSuppressed()) {
                names.add(context.getName());
            }
        }
        assertTrue(names.size() > 0);
        assertEquals(names, new ArrayList<>(probes.getProbes().values()));

        // The thread count can change while the telemetry answer is made, so it is taken before
        // and after, and the reported peak must lie between them.
        int threadsBefore = ManagementFactory.getThreadMXBean().getThreadCount();
        connection.queueCommand(CommandType.TELEMETRY_DATA);
        SampleSeries telemetry = (SampleSeries) next(SampleSeries.class);
        int threadsAfter = ManagementFactory.getThreadMXBean().getThreadCount();
        int columns = new JvmMetricsSampler().getSamples().size();
        assertEquals(columns, telemetry.getAdditionalInfo().size());
        assertEquals(columns, telemetry.getExtraSeries().size());
        // the telemetries of a snapshot read their columns as SnapshotSession.loadTelemetry hands them over
        int total = primary(TelemetryType.THREAD_STATISTICS, telemetry);
        assertTrue(total + " threads", total >= Math.min(threadsBefore, threadsAfter) && total <= Math.max(threadsBefore, threadsAfter));
        // The heap telemetry is in kB, so it is compared with totalMemory divided by 1024.
        assertTrue(primary(TelemetryType.HEAP_STATISTICS, telemetry) < Runtime.getRuntime().totalMemory() / 1024);

        connection.queueCommand(CommandType.THREAD_DESCRIPTIONS);
        ThreadSnapshots threads = (ThreadSnapshots) next(ThreadSnapshots.class);
        boolean found = false;
        for (ThreadDetails thread : threads.getThreads()) {
            // A match needs both the id and the name, so a thread that reused the id under another
            // name does not count.
            found |= thread.getThreadId() == Thread.currentThread().getId() && thread.getThreadName().equals(Thread.currentThread().getName());
        }
        assertTrue(found);

        // Closing the listener drops the socket, which the session must report as CONNECTION_LOST.
        peer.close();
        next(EventType.CONNECTION_LOST);
    }

    @Test
    public void snapshotSaveWritesTheAgentsProbePart() throws Exception {
        AgentListener peer = AgentListener.start(0);
        LogConfig connection = SessionFactory.createRemoteSession("127.0.0.1", peer.getPort(), 3,
                info -> new ResourceRequest(false), events::add, false);
        connection.close();
        File directory = folder.newFolder();
        // The first save must announce a file in the given directory. The second save only has to
        // be accepted.
        assertTrue(connection.saveSnapshot(directory, new Snapshot(null, null)));
        File saved = ((SnapshotStoreData) next(SnapshotStoreData.class)).getSnapshotFile();
        assertEquals(directory, saved.getParentFile());
        assertTrue(connection.saveSnapshot(directory, new Snapshot(null, null)));
        File controllerSaved = new File(directory, "controller.snapshot");
        // This writes the probe part directly, without the connection, for comparison with the
        // file saved over the connection.
        ControllerImpl.saveSnapshot(controllerSaved);
        String first = ProbeHandler.getJavaCollector().allContexts[0].getName();
        assertEquals(first, firstProbe(saved));
        assertEquals(first, firstProbe(controllerSaved));
        peer.close();
    }

    @Test
    public void unusedPortEndsInRetriesAndTimeout() throws Exception {
        int port;
        // The socket is closed when the try ends, so nothing listens on the port when the session
        // connects.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        SessionFactory.createRemoteSession("127.0.0.1", port, 1, info -> new ResourceRequest(false), events::add, false).close();
        // With the argument 1 the session reports two retries and then a timeout. A missing event
        // makes poll return null, and the test then fails on getType.
        assertEquals(EventType.RETRYING, events.poll(10, TimeUnit.SECONDS).getType());
        assertEquals(EventType.RETRYING, events.poll(10, TimeUnit.SECONDS).getType());
        assertEquals(EventType.TIMED_OUT, events.poll(10, TimeUnit.SECONDS).getType());
    }

    private static int primary(TelemetryType type, SampleSeries samples) {
        // The telemetry reads its columns from the answer through a TelemetryBuilder, and the peak
        // of its primary item's series is the value compared.
        AbstractTelemetry telemetry = type.create(null);
        telemetry.fill(new TelemetryBuilder(null, samples));
        return telemetry.seriesFor(telemetry.getPrimaryItem()).getPeak();
    }

    /**
     * The first probe in the probe part of a snapshot, after the telemetry times.
     */
    private static String firstProbe(File snapshot) throws IOException {
        // The leading int counts four-byte telemetry times, which are skipped. A true flag must
        // then precede the first probe's name.
        try (DataInputStream in = new DataInputStream(new FileInputStream(snapshot))) {
            in.skipBytes(4 * in.readInt());
            assertTrue(in.readBoolean());
            return in.readUTF();
        }
    }

    private AgentComEvent next(EventType type) throws InterruptedException {
        // The loop ends when a 20-second poll returns nothing, and that ends in an AssertionError
        // naming the type.
        for (AgentComEvent event = events.poll(20, TimeUnit.SECONDS); event != null; event = events.poll(20, TimeUnit.SECONDS)) {
            if (event.getType() == type) {
                return event;
            }
        }
        throw new AssertionError("no " + type);
    }

    private ProfilingData next(Class<? extends ProfilingData> kind) throws InterruptedException {
        // The loop has no exit other than a match, because next(EventType) throws once events stop
        // arriving.
        for (AgentComEvent event = next(EventType.DATA_AVAILABLE); ; event = next(EventType.DATA_AVAILABLE)) {
            if (kind.isInstance(event.getData())) {
                return event.getData();
            }
        }
    }
}
