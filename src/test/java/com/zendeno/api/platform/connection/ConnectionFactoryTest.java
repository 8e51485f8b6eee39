/*
 * Tests the platform API's connections against the agent started once in this JVM. Three kinds are
 * covered: the local connection, remote connections through an AgentListener on a port chosen at
 * start, and a snapshot connection opened on a heap dump written by the HotSpot diagnostic bean.
 * The class setup writes a configuration whose single custom probe maps this class's own order
 * method to ProbeSaveTest's enter and exit scripts, so callOrders yields payloads that the payload
 * tests read back. Several tests use a later query on the same connection as a barrier for
 * switches sent before it.
 */
package com.zendeno.api.platform.connection;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentTest;
import com.zendeno.agent.AllocationCallee;
import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.host.AgentListener;
import com.zendeno.agent.probe.ProbeSaveTest;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.api.platform.util.TreePrinter;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProbeState;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.heap.HeapItemClass;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.protocol.session.SessionBase;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.tree.DescriptorNode;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.tree.TreeNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The platform API's connections: to the agent in this JVM, through the stand-in of its listener, and to a heap dump.
 */
public class ConnectionFactoryTest {

    /**
     * Static so the remote connection test can pass the same configuration file to the
     * five-argument createRemoteConnection.
     */
    private static File config;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startAgent() throws IOException {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        // A temporary file deleted on exit, because the folder rule below is per test while this
        // configuration must last for the whole class.
        config = File.createTempFile("agent", ".xml");
        config.deleteOnExit();
        try (FileWriter out = new FileWriter(config)) {
            out.write("<config><sessions><session id=\"4\"><probes/><triggers/><customProbes>"
                    + "<probe name=\"Orders\" description=\"order calls\">"
                    + "<metaDataScript>" + AgentTest.MetaDataScript.class.getName() + "</metaDataScript>"
                    + "<methodGroup><enterScript>" + ProbeSaveTest.EnterScript.class.getName() + "</enterScript><exitScript>" + ProbeSaveTest.ExitScript.class.getName() + "</exitScript><methods><method className=\"" + ConnectionFactoryTest.class.getName() + "\" methodName=\"order\"/></methods></methodGroup>"
                    + "</probe></customProbes></session></sessions></config>");
        }
        // The session id matches the session element written above.
        Agent.start(config.getPath(), 4, null);
    }

    @Test
    public void localConnectionPrintsTheCallTree() throws IOException {
        Connection connection = ConnectionFactory.getLocalConnection();
        // The tree is taken while this thread is waiting inside the test method, so that method
        // must appear in it.
        String tree = TreePrinter.getIndentedTree(connection, connection.getCpuTree(null, Aggregation.METHOD, ThreadStatus.ALL));
        // this thread waits for the answer inside the test method
        assertTrue(tree, tree.contains(getClass().getName() + ".localConnectionPrintsTheCallTree()"));
        // the classes of the answer, filed in the package tree
        boolean filed = false;
        // Walks the whole class tree depth first; filed becomes true if any descriptor node
        // carries this class's qualified name.
        for (TreeNode node : Collections.list(((SessionBase) connection).getClassRegistry().getClassTree().depthFirstEnumeration())) {
            filed |= node instanceof DescriptorNode && ((DescriptorNode) node).getQualifiedName().equals(getClass().getName());
        }
        assertTrue(filed);
    }

    @Test
    public void remoteConnectionsListThreads() throws IOException {
        // The listener's actual port is read back with getPort; hasThisThread closes each
        // connection before the try block closes the listener.
        try (AgentListener peer = AgentListener.start(0)) {
            assertTrue(hasThisThread(ConnectionFactory.createRemoteConnection("127.0.0.1", peer.getPort(), 2)));
            assertTrue(hasThisThread(ConnectionFactory.createRemoteConnection("127.0.0.1", peer.getPort(), 2, 1, config)));
        }
    }

    /**
     * The listener is closed before the queries, so both queries must end with null and not block;
     * the timeout bounds a hang.
     */
    @Test(timeout = 60000)
    public void aQueryOnALostConnectionEndsWithNoResult() throws IOException {
        Connection connection;
        try (AgentListener peer = AgentListener.start(0)) {
            connection = ConnectionFactory.createRemoteConnection("127.0.0.1", peer.getPort(), 0);
        }
        assertNull(connection.getTotalHeapUsage());
        assertNull(connection.getThreadInfos());
    }

    @Test(timeout = 60000)
    public void snapshotConnectionOpensAHeapDump() throws IOException {
        File dump = new File(folder.getRoot(), "connection.hprof");
        // The second argument of dumpHeap set to true writes only live objects, so the test
        // instance, which is still referenced, is in the dump.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
        SessionBase connection = (SessionBase) ConnectionFactory.createSnapshotConnection(dump, null);
        // The HEAP_DUMP command, executed without a request, answers with the counts of the opened
        // dump.
        HeapDumpSetData heap = (HeapDumpSetData) connection.execute(CommandType.HEAP_DUMP, null);
        assertTrue(heap.getObjectCount() > 0 && heap.getClassCount() > 0);
        // the dump's threads and class histogram; a command the dump has no answer for ends with none
        boolean found = false;
        for (ThreadInfo thread : connection.getThreadInfos()) {
            found |= ((ThreadDetails) thread).getThreadName().equals(Thread.currentThread().getName());
        }
        assertTrue(found);
        assertTrue(instancesOfThisTest(connection) >= 1);
        assertNull(connection.getRecordedHeapUsage(true));
        connection.close();
    }

    @Test
    public void cpuHotspotsLeadBackToTheWaitingTest() throws IOException {
        Connection connection = ConnectionFactory.getLocalConnection();
        // Each hotspot is also a Tree, so both its own backtrace and the expanded one from
        // getCpuHotspotBacktrace are printed, and each must reach this test method.
        CpuHotspots hotspots = connection.getCpuHotspots(null, Aggregation.METHOD, ThreadStatus.ALL, false);
        StringBuilder backtraces = new StringBuilder();
        StringBuilder expanded = new StringBuilder();
        for (ProfilingValue hotspot : hotspots.getHotspots()) {
            backtraces.append(TreePrinter.getIndentedTree(connection, (Tree) hotspot));
            expanded.append(TreePrinter.getIndentedTree(connection, connection.getCpuHotspotBacktrace(hotspot)));
        }
        assertTrue(backtraces.toString(), backtraces.indexOf(getClass().getName() + ".cpuHotspotsLeadBackToTheWaitingTest()") > 0);
        assertTrue(expanded.toString(), expanded.indexOf(getClass().getName() + ".cpuHotspotsLeadBackToTheWaitingTest()") > 0);
        assertTrue(hotspots.getTotalTime() >= hotspots.getHotspots().size());
    }

    @Test
    public void cpuTreeHoldsTheSelectedThreadsInTheirState() throws Exception {
        // The latch makes sure the busy thread is inside spin before any tree is taken, so it
        // shows up as running.
        CountDownLatch started = new CountDownLatch(1);
        Thread busy = new Thread(() -> spin(started));
        busy.start();
        started.await();
        Connection connection = ConnectionFactory.getLocalConnection();
        // The tree for this thread alone must hold the test method but not spin; across all
        // threads, spin appears among the running threads and not among the sleeping ones.
        String mine = TreePrinter.getIndentedTree(connection, connection.getCpuTree(thisThread(connection), Aggregation.METHOD, ThreadStatus.ALL));
        String running = TreePrinter.getIndentedTree(connection, connection.getCpuTree(null, Aggregation.METHOD, ThreadStatus.RUNNING));
        String waiting = TreePrinter.getIndentedTree(connection, connection.getCpuTree(null, Aggregation.METHOD, ThreadStatus.SLEEPING));
        // The busy thread is interrupted before the asserts, so it ends even if an assert fails.
        busy.interrupt();
        assertTrue(mine, mine.contains(".cpuTreeHoldsTheSelectedThreadsInTheirState()") && !mine.contains(".spin("));
        assertTrue(running.contains(".spin(") && !waiting.contains(".spin("));
    }

    @Test
    public void payloadHotspotsOfThisThreadLeadBackToThisTest() throws IOException {
        ControllerImpl.startProbeRecording("custom.1", true);
        long start = System.nanoTime();
        // The arguments i % 2 for i = 0, 1, 2 give 0, 1 and 0, hence the expected counts of 2 for
        // order 0 and 1 for order 1.
        callOrders(3);
        long micros = (System.nanoTime() - start) / 1000;
        Connection connection = ConnectionFactory.getLocalConnection();
        Map<String, Integer> counts = new HashMap<>();
        long time = 0;
        for (ProfilingValue hotspot : connection.getPayloadHotspots("custom.1", thisThread(connection), Aggregation.METHOD, ThreadStatus.ALL)) {
            counts.put(hotspot.getDescriptor(connection).getDescription(), hotspot.getCount());
            time += hotspot.getValue();
            String backtrace = TreePrinter.getIndentedTree(connection, connection.getPayloadHotspotBacktrace(hotspot));
            assertTrue(backtrace, backtrace.contains(getClass().getName() + ".callOrders()"));
        }
        assertEquals(2, (int) counts.get("order 0"));
        assertEquals(1, (int) counts.get("order 1"));
        // the calls' durations in us (each whole us), not their start times
        assertTrue(time + " us", time >= 0 && time <= micros + 3);
        // All hooked calls ran on this thread, so any other thread must have no payload hotspots.
        ThreadInfo other = connection.getThreadInfos().stream().filter(thread -> thread.getThreadId() != Thread.currentThread().getId()).findFirst().get();
        assertTrue(connection.getPayloadHotspots("custom.1", Collections.singleton(other), Aggregation.METHOD, ThreadStatus.ALL).isEmpty());
    }

    @Test
    public void payloadRecordingSwitchesInTheAgent() throws Exception {
        ControllerImpl.startProbeRecording("custom.1", true);
        SessionBase connection = (SessionBase) ConnectionFactory.getLocalConnection();
        BlockingQueue<AgentComEvent> states = new LinkedBlockingQueue<>();
        // The answer arrives through the callback; take blocks until the VM state has been queued.
        connection.sendInt(CommandType.GET_VM_STATE, null, states::add);
        assertTrue(((ProbeState) states.take().getData()).getProbeRecordings().get("custom.1").isRecording());
        // After recording is switched off, one more call must leave the total payload count
        // unchanged.
        connection.recordPayload(false, "custom.1");
        int count = payloadCount(connection); // answered after the switch queued before
        callOrders(1);
        assertEquals(count, payloadCount(connection));
    }

    @Test
    public void totalHeapUsageCountsThisTest() throws IOException {
        assertTrue(instancesOfThisTest(ConnectionFactory.getLocalConnection()) >= 1);
    }

    @Test
    public void recordingReachesTheAgentsController() throws Exception {
        Connection connection = ConnectionFactory.getLocalConnection();
        connection.recordCpuData(true);
        connection.recordAllocations(true);
        connection.getThreadInfos(); // answered after the switches queued before
        assertTrue(Agent.isCpuRecording() && allocRecording());
        // rewritten code's call tree hooks, now on
        InstrumentationCallee.__ejt_enterMethod((short) 1, (short) 0, (short) 2);
        InstrumentationCallee.__ejt_exitMethod((short) 1, (short) 0);
        connection.recordCpuData(false);
        connection.recordAllocations(false);
        connection.getThreadInfos();
        assertFalse(Agent.isCpuRecording() || allocRecording());
    }

    /**
     * The method named in the configuration; callOrders runs it between the hooks.
     */
    int order(int count) {
        return count * 2;
    }

    private void callOrders(int calls) {
        for (int i = 0; i < calls; i++) {
            ProbeCallee.__ejt_i_enter(-7, getClass(), getClass().getName(), "order", "(I)I", this, new Object[] {i % 2});
            // order is evaluated as an argument of the exit hook, so it runs after the enter hook
            // and before the exit hook, and its result is what the exit hook receives.
            ProbeCallee.__ejt_i_exit(order(i % 2), -7, getClass(), getClass().getName(), "order", "(I)I");
        }
    }

    /**
     * Sums the counts of all payload hotspots of the probe over all threads.
     */
    private static int payloadCount(Connection connection) {
        int count = 0;
        for (ProfilingValue hotspot : connection.getPayloadHotspots("custom.1", null, Aggregation.METHOD, ThreadStatus.ALL)) {
            count += hotspot.getCount();
        }
        return count;
    }

    private static Collection<ThreadInfo> thisThread(Connection connection) {
        Collection<ThreadInfo> threads = connection.getThreadInfos();
        // Keeps only the entry whose id is the current thread's id.
        threads.removeIf(thread -> thread.getThreadId() != Thread.currentThread().getId());
        return threads;
    }

    private static void spin(CountDownLatch started) {
        started.countDown();
        // Busy loop that ends only when the thread is interrupted.
        while (!Thread.currentThread().isInterrupted()) {
        }
    }

    private static boolean allocRecording() throws ReflectiveOperationException {
        // Reads the private static allocRecording field reflectively, since the test checks the
        // agent's own flag directly.
        Field flag = AllocationCallee.class.getDeclaredField("allocRecording");
        flag.setAccessible(true);
        return flag.getBoolean(null);
    }

    private static long instancesOfThisTest(Connection connection) {
        long instances = 0;
        // Adds up instance counts over every heap value whose class description is this test
        // class; the running test instance makes the sum at least 1.
        for (HeapValue value : connection.getTotalHeapUsage()) {
            if (((HeapItemClass) value).getDescriptor(connection).getDescription().equals(ConnectionFactoryTest.class.getName())) {
                instances += value.getInstanceCount();
            }
        }
        return instances;
    }

    private static boolean hasThisThread(Connection connection) {
        boolean found = false;
        for (ThreadInfo thread : connection.getThreadInfos()) {
            found |= thread.getThreadId() == Thread.currentThread().getId();
        }
        // Closes the connection before returning, so each remote connection is released inside the
        // listener's try block.
        connection.close();
        return found;
    }
}
