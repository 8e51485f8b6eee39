package com.zendeno.api.platform.connection;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.Agent;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.host.AgentListener;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.util.TreePrinter;
import com.zendeno.core.data.HeapDumpSetData;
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
            out.write("<config><sessions><session id=\"4\"><probes/><triggers/></session></sessions></config>");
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

    private static boolean hasThisThread(Connection connection) {
        boolean found = false;
        for (ThreadInfo thread : connection.getThreadInfos()) {
            found |= thread.getThreadId() == Thread.currentThread().getId();
        }
        connection.close();
        return found;
    }
}
