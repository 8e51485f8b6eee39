package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.PayloadInfo;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part that is not rebuilt: loads the native stand-in as the code loads its library,
 * starts the agent in this JVM from a configuration file and calls the hooks around real calls as
 * rewritten classes do. The configuration has a custom probe and a method-invocation trigger on
 * {@link #price}, and a timer trigger that writes an HPROF heap dump after one second.
 */
public class AgentExample {

    /** The custom probe's enter script: a payload named after the item. */
    public static class PriceEnter implements Script {
        public Object evaluate(Object[] arguments) {
            ProbeContext2 context = (ProbeContext2) arguments[0];
            context.push(context.createPayloadInfo("price of " + arguments[2]));
            return null;
        }
    }

    /** The custom probe's exit script: ends the payload's timing, as the built-in probes do, and records it and an event with it. */
    public static class PriceExit implements Script {
        public Object evaluate(Object[] arguments) {
            ProbeContext2 context = (ProbeContext2) arguments[0];
            PayloadInfo payload = context.pop();
            ((BasePayloadInfo) payload).calculateTime(context);
            context.addPayloadInfo(payload);
            context.addEvent(context.createCustomEvent(payload, 0, null));
            return null;
        }
    }

    /** Run by the method-invocation trigger. */
    public static class Announce implements Script {
        public Object evaluate(Object[] arguments) {
            System.out.println("method-invocation trigger: script ran");
            return null;
        }
    }

    /** Run by the timer trigger after its heap dump. */
    public static class DumpWritten implements Script {
        static final CountDownLatch done = new CountDownLatch(1);

        public Object evaluate(Object[] arguments) {
            done.countDown();
            return null;
        }
    }

    /** An application method as the host rewrites it: the hooks around the original body. */
    static int price(String item) {
        ProbeCallee.__ejt_i_enter(-7, AgentExample.class, AgentExample.class.getName(), "price", "(Ljava/lang/String;)I", null, new Object[] {item});
        int result = item.length() * 10;
        ProbeCallee.__ejt_i_exit(result, -7, AgentExample.class, AgentExample.class.getName(), "price", "(Ljava/lang/String;)I");
        return result;
    }

    public static void main(String[] args) throws Exception {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path"));
        File dir = Files.createTempDirectory("agent-example").toFile();
        File config = new File(dir, "config.xml");
        String method = "<methods><method className=\"" + AgentExample.class.getName() + "\" methodName=\"price\"/></methods>";
        try (FileWriter out = new FileWriter(config)) {
            out.write("<config><sessions><session id=\"1\"><probes/><triggers>"
                    + "<timer time=\"1\"><actions><hprofHeapdump file=\"" + new File(dir, "example") + "\"/>"
                    + "<runScript script=\"" + DumpWritten.class.getName() + "\"/></actions></timer>"
                    + "<methodInvocation>" + method + "<actions><runScript script=\"" + Announce.class.getName() + "\"/></actions></methodInvocation>"
                    + "</triggers><customProbes><probe name=\"Prices\" description=\"price lookups\">"
                    + "<metaDataScript>" + AgentTest.MetaDataScript.class.getName() + "</metaDataScript>"
                    + "<methodGroup><enterScript>" + PriceEnter.class.getName() + "</enterScript>"
                    + "<exitScript>" + PriceExit.class.getName() + "</exitScript>" + method + "</methodGroup>"
                    + "</probe></customProbes></session></sessions></config>");
        }
        Agent.start(config.getPath(), 1, null);
        System.out.println("agent started: " + ProbeHandler.getJavaCollector().allContexts.length + " probes registered");

        ControllerImpl.startProbeRecording("custom.1", true);
        for (String item : new String[] {"apple", "pear"}) {
            System.out.println("price(" + item + ") = " + price(item));
        }
        for (BasePayloadInfo payload : ProbeHandler.getJavaCollector().getProbeContext("custom.1").getCollector().getPayloads()) {
            System.out.println("custom probe payload: " + payload.getDescriptor() + ", " + payload.getCount() + " call(s)");
        }

        DumpWritten.done.await();
        File dump = new File(dir, "example.hprof");
        System.out.println("timer trigger wrote " + dump + " (" + dump.length() + " bytes)");
        dump.delete();
        config.delete();
        dir.delete();
    }
}
