/*
 * Starts the agent from a written configuration with one custom probe on Shop.order, and drives
 * that probe by calling the enter and exit hooks around two direct calls. It then saves the probe
 * data to a file and parses the file back. The class setup must run first: it loads the native
 * library and starts the agent, and the test records through the context kept under custom.1. The
 * recording read back is compared byte for byte with the live collector through writeState. The
 * payload descriptions read from the file's trailing name table must include both per-call names.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentTest;
import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.context.ProbeRecording;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.core.util.VersionedDataInput;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the agent with one custom probe, records its events through the hooks and reads the
 * probe part of a snapshot back as the front end does.
 */
public class ProbeSaveTest {

    /**
     * Target named in the configuration's method group; the test calls order directly between the
     * hooks rather than through rewritten code.
     */
    static class Shop {
        int order(int count) {
            return count * 2;
        }
    }

    /** The probe's enter script: a payload per call, named after the argument. */
    public static class EnterScript implements Script {
        /**
         * arguments[0] is the probe context and arguments[2] the hooked call's argument, so the
         * loop's i = 0 and i = 1 give payloads named order 0 and order 1; the payload is pushed so
         * the exit script can pop it from the same context.
         */
        public Object evaluate(Object[] arguments) {
            ProbeContext2 context = (ProbeContext2) arguments[0];
            context.push(context.createPayloadInfo("order " + arguments[2]));
            return null;
        }
    }

    /** The probe's exit script: ends the call's payload timing, as the built-in probes do, and records it and an event with it. */
    public static class ExitScript implements Script {
        /**
         * Pops the payload pushed by EnterScript, so every enter must be paired with an exit;
         * calculateTime runs before the payload is added so the stored payload carries the call's
         * time, and the custom event refers to that same payload.
         */
        public Object evaluate(Object[] arguments) {
            ProbeContext2 context = (ProbeContext2) arguments[0];
            PayloadInfo payload = context.pop();
            ((BasePayloadInfo) payload).calculateTime(context);
            context.addPayloadInfo(payload);
            context.addEvent(context.createCustomEvent(payload, 0, null));
            return null;
        }
    }

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startAgent() throws IOException {
        // The native library is taken from target/native and loaded before the agent starts, so
        // the build must have placed it there.
        NativeLibraryLoader.loadNativeLibrary("target/native");
        File config = tmp.newFile("config.xml");
        try (FileWriter out = new FileWriter(config)) {
            // Session 2 has no built-in probes or triggers, only the custom probe; getName yields
            // binary names with $, matching the nested classes the agent loads.
            out.write("<config><sessions><session id=\"2\"><probes/><triggers/><customProbes>"
                    + "<probe name=\"Orders\" description=\"order calls\">"
                    + "<metaDataScript>" + AgentTest.MetaDataScript.class.getName() + "</metaDataScript>"
                    + "<methodGroup><enterScript>" + EnterScript.class.getName() + "</enterScript><exitScript>" + ExitScript.class.getName() + "</exitScript><methods><method className=\"" + Shop.class.getName() + "\" methodName=\"order\"/></methods></methodGroup>"
                    + "</probe></customProbes></session></sessions></config>");
        }
        // The session id passed here matches the session element written above.
        Agent.start(config.getPath(), 2, null);
    }

    @Test
    public void savedEventsReadBackEqual() throws IOException {
        // Recording is switched on for the context that is fetched later under the same key,
        // before any hook runs.
        ControllerImpl.startProbeRecording("custom.1", true);
        Shop shop = new Shop();
        for (int i = 0; i < 2; i++) {
            // Each call is bracketed by the enter and exit hooks as rewritten code would be,
            // passing the receiver and the argument i that the enter script puts into the payload
            // name.
            ProbeCallee.__ejt_i_enter(-7, ProbeSaveTest.class, Shop.class.getName(), "order", "(I)I", shop, new Object[] {i});
            int result = shop.order(i);
            ProbeCallee.__ejt_i_exit(result, -7, ProbeSaveTest.class, Shop.class.getName(), "order", "(I)I");
        }
        ZendeNoThreadManager[] threadManagers = {ZendeNoThreadManager.getZendeNoThreadManager()};
        File file = tmp.newFile("probes.dat");
        // startSave, savePayloads and finishSave are called in this order; finishSave's result
        // reports whether the save completed.
        ProbeHandler.startSave(file.getPath().getBytes(), threadManagers);
        ProbeHandler.savePayloads();
        assertTrue(ProbeHandler.finishSave());

        final Map<Integer, ProbeName> names = new HashMap<Integer, ProbeName>();
        // Creates a ProbeName the first time an id is asked for and returns the same object
        // afterwards, so descriptions set while reading the name table reach the objects collected
        // from names.
        ProbeNameByKey probeNames = new ProbeNameByKey() {
            public ProbeName getProbeName(int id) {
                return names.computeIfAbsent(id, key -> new ProbeName(key, null));
            }

            public ProbeName findProbeName(String key) {
                return null;
            }
        };
        ProbeContext2 context = ProbeHandler.getJavaCollector().getProbeContext("custom.1");
        ProbeRecording read = null;
        try (VersionedDataInput in = new VersionedDataInput(new FileInputStream(file))) {
            // File layout as read here: a count followed by that many ints, which are skipped;
            // then, for each probe, a true flag, the context key and its recording; a flag for
            // call-tree payloads; and finally id and description pairs, each after a true flag.
            for (int i = in.readInt(); i > 0; i--) {
                in.readInt();
            }
            while (in.readBoolean()) {
                ProbeContext2 saved = ProbeHandler.getJavaCollector().getProbeContext(in.readUTF());
                // Every saved context is read in full, even the ones not checked, so that the
                // stream stays positioned at the next entry.
                ProbeRecording recording = new ProbeRecording(null, saved.getMetaData(), saved);
                recording.readFrom(in, null, probeNames, Integer.MAX_VALUE);
                if (saved == context) {
                    read = recording;
                }
            }
            assertFalse("call-tree payloads without CPU recording", in.readBoolean());
            while (in.readBoolean()) {
                probeNames.getProbeName(in.readInt()).setDescription(in.readUTF());
            }
        }
        assertArrayEquals(state(context.getCollector(), threadManagers), state(read, null));
        Set<String> descriptions = new HashSet<String>();
        for (ProbeName name : names.values()) {
            descriptions.add(name.getDescription());
        }
        assertTrue(descriptions.containsAll(Arrays.asList("order 0", "order 1")));
    }

    /**
     * Serializes a recorder's state so that the live collector and the recording read back can be
     * compared as byte arrays; the side read from the file passes no thread managers.
     */
    private static byte[] state(ProbeRecorder recorder, ZendeNoThreadManager[] threadManagers) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        recorder.writeState(new DataOutputStream(bytes), new byte[8], null, false, new HashSet<ProbeName>(), threadManagers);
        return bytes.toByteArray();
    }
}
