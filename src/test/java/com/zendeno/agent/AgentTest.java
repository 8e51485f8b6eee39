/*
 * Starts the agent from a session 3 configuration with a single custom probe, "Orders", on
 * String.trim. Its meta data script turns on payloads, events and telemetry. One test reads back
 * the serialized meta data of every probe and compares it with the live contexts. The other test
 * switches CPU and probe recording through ControllerImpl and checks the resulting state.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.ProbeMetaData;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the agent in this JVM as the host would, from a configuration with one custom probe.
 */
public class AgentTest {

    /**
     * The custom probe's meta data script.
     */
    public static class MetaDataScript implements Script {
        /**
         * arguments[0] is the probe's ProbeMetaData, configured through chained calls.
         */
        public Object evaluate(Object[] arguments) {
            ((ProbeMetaData) arguments[0]).payload(true).events(true).telemetry(true);
            return null;
        }
    }

    @BeforeClass
    public static void startAgent() throws IOException {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        File config = File.createTempFile("agent", ".xml");
        config.deleteOnExit();
        try (FileWriter out = new FileWriter(config)) {
            // The custom probe defined here is looked up as "custom.1" by both tests.
            out.write("<config><sessions><session id=\"3\" perThreadEventCap=\"100\" payloadCap=\"10\">"
                    + "<probes/><triggers/>"
                    + "<customProbes><probe name=\"Orders\" description=\"order calls\">"
                    + "<metaDataScript>" + MetaDataScript.class.getName() + "</metaDataScript>"
                    + "<methodGroup><methods><method className=\"java.lang.String\" methodName=\"trim\"/></methods></methodGroup>"
                    + "</probe></customProbes>"
                    + "</session></sessions></config>");
        }
        Agent.start(config.getPath(), 3, null);
    }

    @Test
    public void metaDataReadsBackEqual() throws IOException {
        ProbeContext2[] contexts = ProbeHandler.getJavaCollector().allContexts;
        assertNotNull(ProbeHandler.getJavaCollector().getProbeContext("custom.1").getMetaData());
        // The stream is read as a leading true, then a true and a FrontendProbeMetaData for each
        // context that is not suppressed, then a closing false.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ProbeHandler.getMetaData(ProbeHandler.getJavaCollector(), false)));
        assertTrue(in.readBoolean());
        for (ProbeContext2 context : contexts) {
            // Suppressed contexts are skipped, as the stream has no entry for them, which keeps
            // the reads in step.
            if (context.isSuppressed()) {
                continue;
            }
            assertTrue(in.readBoolean());
            FrontendProbeMetaData read = new FrontendProbeMetaData();
            read.readFrom(in, Integer.MAX_VALUE);
            assertEquals(context.getName(), read.getProbeName());
            // The context's payload size is compared with the payload type read back.
            assertEquals(context.getPayloadSize(), read.getPayloadType());
            assertEquals(context.getMetaData() != null, read.isExtendedMetaDataAvailable());
            // The extended meta data is compared byte for byte, by writing both the live and the
            // read-back form through the same write method.
            if (context.getMetaData() != null) {
                assertArrayEquals(bytes(context.getMetaData()), bytes(read));
            }
        }
        // The closing false shows that every written entry has been consumed.
        assertFalse(in.readBoolean());
    }

    @Test
    public void controllerSwitchesRecording() {
        ControllerImpl.startCPURecording(false);
        assertTrue(Agent.isCpuRecording());
        ControllerImpl.stopCPURecording();
        assertFalse(Agent.isCpuRecording());

        // The same context is fetched before and after, so the assertions see the state that the
        // controller calls change.
        ProbeContext2 context = ProbeHandler.getJavaCollector().getProbeContext("custom.1");
        ControllerImpl.startProbeRecording("custom.1", true);
        assertTrue(context.getCollector().isRecordingActive());
        ControllerImpl.stopProbeRecording("custom.1");
        assertFalse(context.getCollector().isRecordingActive());
    }

    /**
     * Serializes meta data so that two instances can be compared as byte arrays.
     */
    private static byte[] bytes(MetaDataImpl metaData) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        metaData.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
