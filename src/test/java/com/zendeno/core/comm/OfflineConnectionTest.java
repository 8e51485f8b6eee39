/*
 * Loads the native library, starts the agent in this JVM with a one-session config, and opens a
 * session whose events go to a queue. It waits for a connection, asks for thread descriptions and
 * looks for the agent's listener thread among them. It then expects the connection to be lost.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.Agent;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.data.ThreadSnapshots;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.event.AgentComEvent.EventType;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.session.LogConfig;
import com.zendeno.core.session.SessionFactory;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * The agent in this JVM, asked to listen through Agent.startOfflineListener.
 */
public class OfflineConnectionTest {

    /**
     * Filled by the session's event callback and drained by next.
     */
    private final BlockingQueue<AgentComEvent> events = new LinkedBlockingQueue<>();

    @Test
    public void inProcessAgentAnswersUntilDisconnected() throws Exception {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        File config = File.createTempFile("agent", ".xml");
        config.deleteOnExit();
        try (FileWriter out = new FileWriter(config)) {
            // The session id 2 matches the id given to Agent.start.
            out.write("<config><sessions><session id=\"2\"><probes/><triggers/></session></sessions></config>");
        }
        Agent.start(config.getPath(), 2, null);

        LogConfig connection = SessionFactory.createSession(events::add);
        connection.close();
        next(EventType.CONNECTION_ESTABLISHED);
        connection.queueCommand(CommandType.THREAD_DESCRIPTIONS);
        AgentComEvent answer = next(EventType.DATA_AVAILABLE);
        // Other data may arrive first, so events are skipped until the thread snapshots come.
        while (!(answer.getData() instanceof ThreadSnapshots)) {
            answer = next(EventType.DATA_AVAILABLE);
        }
        boolean found = false;
        for (ThreadDetails thread : ((ThreadSnapshots) answer.getData()).getThreads()) {
            found |= thread.getThreadName().equals("zendeno_AgentListener");
        }
        assertTrue(found);

        connection.setSuspended(false);
        next(EventType.CONNECTION_LOST);
    }

    /**
     * Waits up to 20 seconds for each event and drops events of other types. It fails once no
     * event arrives in time.
     */
    private AgentComEvent next(EventType type) throws InterruptedException {
        for (AgentComEvent event = events.poll(20, TimeUnit.SECONDS); event != null; event = events.poll(20, TimeUnit.SECONDS)) {
            if (event.getType() == type) {
                return event;
            }
        }
        throw new AssertionError("no " + type);
    }
}
