package com.zendeno.api.platform.connection;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentTest;
import com.zendeno.agent.AllocationCallee;
import com.zendeno.agent.ControllerImpl;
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
import com.zendeno.core.heap.HeapItemClass;
import com.zendeno.core.protocol.session.SessionBase;
import com.zendeno.core.session.CommandType;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The platform API's connections: to the agent in this JVM, through the stand-in of its listener, and to a heap dump.
 */
public class ConnectionFactoryTest {

    private static File config;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startAgent() throws IOException {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        config = File.createTempFile("agent", ".xml");
        config.deleteOnExit();
        try (FileWriter out = new FileWriter(config)) {
            out.write("<config><sessions><session id=\"4\"><probes/><triggers/><customProbes>"
                    + "<probe name=\"Orders\" description=\"order calls\">"
                    + "<metaDataScript>" + AgentTest.MetaDataScript.class.getName() + "</metaDataScript>"
                    + "<methodGroup><enterScript>" + ProbeSaveTest.EnterScript.class.getName() + "</enterScript><exitScript>" + ProbeSaveTest.ExitScript.class.getName() + "</exitScript><methods><method className=\"" + ConnectionFactoryTest.class.getName() + "\" methodName=\"order\"/></methods></methodGroup>"
                    + "</probe></customProbes></session></sessions></config>");
        }
        Agent.start(config.getPath(), 4, null);
    }

    @Test
    public void localConnectionPrintsTheCallTree() throws IOException {
        Connection connection = ConnectionFactory.getLocalConnection();
        String tree = TreePrinter.getIndentedTree(connection, connection.getCpuTree(null, Aggregation.METHOD, ThreadStatus.ALL));
        // this thread waits for the answer inside the test method
        assertTrue(tree, tree.contains(getClass().getName() + ".localConnectionPrintsTheCallTree()"));
    }

    @Test
    public void remoteConnectionsListThreads() throws IOException {
        try (AgentListener peer = AgentListener.start(0)) {
            assertTrue(hasThisThread(ConnectionFactory.createRemoteConnection("127.0.0.1", peer.getPort(), 2)));
            assertTrue(hasThisThread(ConnectionFactory.createRemoteConnection("127.0.0.1", peer.getPort(), 2, 1, config)));
        }
    }

    @Test
    public void snapshotConnectionOpensAHeapDump() throws IOException {
        File dump = new File(folder.getRoot(), "connection.hprof");
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
        SessionBase connection = (SessionBase) ConnectionFactory.createSnapshotConnection(dump, null);
        HeapDumpSetData heap = (HeapDumpSetData) connection.execute(CommandType.HEAP_DUMP, null);
        assertTrue(heap.getObjectCount() > 0 && heap.getClassCount() > 0);
        connection.close();
    }

    @Test
    public void cpuHotspotsLeadBackToTheWaitingTest() throws IOException {
        Connection connection = ConnectionFactory.getLocalConnection();
        CpuHotspots hotspots = connection.getCpuHotspots(null, Aggregation.METHOD, ThreadStatus.ALL, false);
        StringBuilder backtraces = new StringBuilder();
        for (ProfilingValue hotspot : hotspots.getHotspots()) {
            backtraces.append(TreePrinter.getIndentedTree(connection, (Tree) hotspot));
        }
        assertTrue(backtraces.toString(), backtraces.indexOf(getClass().getName() + ".cpuHotspotsLeadBackToTheWaitingTest()") > 0);
        assertTrue(hotspots.getTotalTime() >= hotspots.getHotspots().size());
    }

    @Test
    public void payloadHotspotsSumTheProbesPayloads() throws IOException {
        ControllerImpl.startProbeRecording("custom.1", true);
        for (int i = 0; i < 3; i++) {
            ProbeCallee.__ejt_i_enter(-7, getClass(), getClass().getName(), "order", "(I)I", this, new Object[] {i % 2});
            ProbeCallee.__ejt_i_exit(order(i % 2), -7, getClass(), getClass().getName(), "order", "(I)I");
        }
        Connection connection = ConnectionFactory.getLocalConnection();
        Map<String, Integer> counts = new HashMap<>();
        for (ProfilingValue hotspot : connection.getPayloadHotspots("custom.1", null, Aggregation.METHOD, ThreadStatus.ALL)) {
            counts.put(hotspot.getDescriptor(connection).getDescription(), hotspot.getCount());
        }
        assertEquals(2, (int) counts.get("order 0"));
        assertEquals(1, (int) counts.get("order 1"));
    }

    @Test
    public void totalHeapUsageCountsThisTest() throws IOException {
        Connection connection = ConnectionFactory.getLocalConnection();
        long instances = 0;
        for (HeapValue value : connection.getTotalHeapUsage()) {
            if (((HeapItemClass) value).getDescriptor(connection).getDescription().equals(getClass().getName())) {
                instances += value.getInstanceCount();
            }
        }
        assertTrue(instances >= 1);
    }

    @Test
    public void recordingReachesTheAgentsController() throws Exception {
        Connection connection = ConnectionFactory.getLocalConnection();
        connection.recordCpuData(true);
        connection.recordAllocations(true);
        connection.getThreadInfos(); // answered after the switches queued before
        assertTrue(Agent.isCpuRecording() && allocRecording());
        connection.recordCpuData(false);
        connection.recordAllocations(false);
        connection.getThreadInfos();
        assertFalse(Agent.isCpuRecording() || allocRecording());
    }

    int order(int count) {
        return count * 2;
    }

    private static boolean allocRecording() throws ReflectiveOperationException {
        Field flag = AllocationCallee.class.getDeclaredField("allocRecording");
        flag.setAccessible(true);
        return flag.getBoolean(null);
    }

    private static boolean hasThisThread(Connection connection) {
        boolean found = false;
        for (ThreadInfo thread : connection.getThreadInfos()) {
            found |= thread.getThreadId() == Thread.currentThread().getId();
        }
        connection.close();
        return found;
    }
}
