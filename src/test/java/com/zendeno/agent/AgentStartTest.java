/*
 * Starts the agent once for the class from a session 7 configuration. A timer trigger writes an
 * HPROF dump after one second and then runs DumpedScript. A method-invocation trigger on
 * Shop.order runs CallScript, and a CPU load trigger with threshold 0 runs LoadScript. Each test
 * observes its trigger only through the counter or latch that its script sets.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.Script;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.mapping.NoOpNameMapper;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the agent in this JVM as the host would, from a configuration with a timer, a
 * method-invocation and a CPU load trigger.
 */
public class AgentStartTest {

    /** Run by the method-invocation trigger. */
    public static class CallScript implements Script {
        /**
         * Counts runs, so a test can check that the trigger fired exactly once.
         */
        static final AtomicInteger runs = new AtomicInteger();

        public Object evaluate(Object[] arguments) {
            runs.incrementAndGet();
            return null;
        }
    }

    /** Run by the timer trigger after its heap dump. */
    public static class DumpedScript implements Script {
        static final CountDownLatch ran = new CountDownLatch(1);

        public Object evaluate(Object[] arguments) {
            ran.countDown();
            return null;
        }
    }

    /** Run by the CPU load trigger, whose value comes from the sampler thread's JvmMetricsSampler. */
    public static class LoadScript implements Script {
        static final CountDownLatch ran = new CountDownLatch(1);

        public Object evaluate(Object[] arguments) {
            ran.countDown();
            return null;
        }
    }

    /** Instances held while the timer trigger dumps the heap. */
    static class Held {
    }

    static class Shop {
        int order(int count) {
            return count * 2;
        }
    }

    /**
     * Three instances kept reachable from a static field, so the heap dump should count exactly
     * held.length Held objects.
     */
    static final Held[] held = {new Held(), new Held(), new Held()};
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File dir;

    @BeforeClass
    public static void startAgent() throws IOException {
        // The native library is loaded before Agent.start.
        NativeLibraryLoader.loadNativeLibrary("target/native");
        dir = tmp.getRoot();
        File config = new File(dir, "config.xml");
        try (FileWriter out = new FileWriter(config)) {
            // Each trigger gets a group name; only the groups named here exist, as
            // unknownTriggerGroup relies on.
            out.write("<config><sessions><session id=\"7\"><probes/><triggers>"
                    + "<timer time=\"1\" group=\"dump\"><actions><hprofHeapdump file=\"" + new File(dir, "timer") + "\"/>"
                    + "<runScript script=\"" + DumpedScript.class.getName() + "\"/></actions></timer>"
                    + "<methodInvocation group=\"calls\"><methods><method className=\"" + Shop.class.getName() + "\" methodName=\"order\"/></methods>"
                    + "<actions><runScript script=\"" + CallScript.class.getName() + "\"/></actions></methodInvocation>"
                    + "<cpuLoadThreshold threshold=\"0\" group=\"load\"><actions><runScript script=\"" + LoadScript.class.getName() + "\"/></actions></cpuLoadThreshold>"
                    + "</triggers></session></sessions></config>");
        }
        // The session id passed here matches the session element's id of 7.
        Agent.start(config.getPath(), 7, null);
    }

    @Test
    public void timerTriggerDumpsHeap() throws Exception {
        // The timer fires after one second; the 30 second bound only keeps a failure from hanging
        // the test.
        assertTrue(DumpedScript.ran.await(30, TimeUnit.SECONDS));
        // The dump file is expected under the configured name with .hprof appended.
        HprofSnapshot snapshot = new HprofSnapshot(null, false, 0x20, new File(dir, "timer.hprof"), new NoOpNameMapper(), false);
        // -1 stays if no Held class is found, so the final assertion fails in that case too.
        long count = -1;
        for (ClassData cls : snapshot.getClassList().values()) {
            if (cls.getName().equals(Held.class.getName())) {
                count = cls.getLayout().getInstanceCount();
            }
        }
        // The snapshot is disposed before asserting, so it is released whatever the result.
        snapshot.dispose();
        assertEquals(held.length, count);
    }

    @Test
    public void methodTriggerRunsScript() {
        Shop shop = new Shop();
        // Reproduces the hooks that rewritten code puts around Shop.order.
        ProbeCallee.__ejt_i_enter(-7, AgentStartTest.class, Shop.class.getName(), "order", "(I)I", shop, new Object[] {3});
        int result = shop.order(3);
        ProbeCallee.__ejt_i_exit(result, -7, AgentStartTest.class, Shop.class.getName(), "order", "(I)I");
        // Exactly one run, since order passes through the hooks once in this test.
        assertEquals(1, CallScript.runs.get());
    }

    @Test
    public void cpuLoadSampledByJvmMetricsSampler() throws InterruptedException {
        // the CPU load stays -1 (not checked) until the sampler thread's JvmMetricsSampler has taken a sample
        assertTrue(LoadScript.ran.await(10, TimeUnit.SECONDS));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTriggerGroup() {
        // The group name is absent from the configuration, so the controller must reject it.
        ControllerImpl.enableTriggerGroup(true, "no such group");
    }
}
