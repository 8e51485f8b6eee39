package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.callee.PM1Callee;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Starts the agent in the test JVM as the host does, once for all probe tests run in it (a second
 * Agent.start would rebuild the probes), and starts recording the named probes.
 */
public class ProbeAgent {

    public static void start(String... probeNames) throws IOException {
        // A null probe field here means the agent has not started in this JVM. Every later call
        // only starts recordings.
        if (PM1Callee.probe == null) {
            NativeLibraryLoader.loadNativeLibrary("target/native");
            File config = File.createTempFile("agent", ".xml");
            config.deleteOnExit();
            try (FileWriter out = new FileWriter(config)) {
                // The session id must match the id passed to Agent.start below.
                out.write("<config><sessions><session id=\"3\"><probes><probe name=\"builtin.RmiProbe\"/></probes><triggers/></session></sessions></config>");
            }
            Agent.start(config.getPath(), 3, null);
        }
        // This runs on every call, including when the agent was already started.
        for (String name : probeNames) {
            ControllerImpl.startProbeRecording(name, true);
        }
    }
}
