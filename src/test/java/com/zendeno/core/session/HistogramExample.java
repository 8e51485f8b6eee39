/*
 * Opens a heap dump as a session, asks it for its class data and prints the histogram as a table
 * of name, instance count and shallow size. The session's events all go into one unbounded queue
 * and are read in order. A fatal event ends the run with an IOException carrying that event's
 * data. The first FlaggedListRecord ends the loop, and its class names are resolved through the
 * session's statistics. The calls go in the order create, close, sendCommand, which is the same
 * order HprofSessionTest.open uses.
 */
package com.zendeno.core.session;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.data.FlaggedListRecord;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.heap.ClassSummary;
import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.report.request.ToggleRequest;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The README's heap dump example: opens an HPROF dump (the argument, or a dump of this JVM) through
 * SessionFactory and prints its class histogram. Run: mvn -B -q test-compile exec:exec@histogram-example
 */
public class HistogramExample {

    public static void main(String[] args) throws Exception {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path"));
        File dump;
        if (args.length > 0) {
            dump = new File(args[0]);
        } else {
            dump = File.createTempFile("example", ".hprof");
            // createTempFile leaves an empty file behind, and dumpHeap refuses a path that already
            // exists, so the file is deleted and only its name is kept.
            dump.delete();
            // The true argument dumps only live objects.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
        }
        BlockingQueue<AgentComEvent> events = new LinkedBlockingQueue<>();
        // 0x60: drop unreachable objects and compute retained sizes; the analysis is kept in <dump>.analysis/
        LogConfig session = SessionFactory.createSession(events::add, true, dump, 0x60, null, null, null, false,
                MappingType.NONE, null);
        session.close();
        session.sendCommand(CommandType.HEAP_DUMP_DATA_CLASSES, new ToggleRequest(0, false), events::add);
        // Events that carry no FlaggedListRecord are skipped, and take() waits without limit for
        // the next one.
        while (true) {
            AgentComEvent event = events.take();
            if (event.getType().isFatal()) {
                throw new IOException(String.valueOf(event.getData()));
            }
            if (event.getData() instanceof FlaggedListRecord) {
                System.out.printf("%-60s %10s %12s%n", "class", "instances", "shallow size");
                for (ClassSummary c : ((FlaggedListRecord) event.getData()).getItems()) {
                    // getName needs the session's object statistics to turn the summary into a
                    // class name.
                    System.out.printf("%-60s %10d %12d%n", c.getName(session.getStatistics().getObjects()),
                            c.getInstanceCount(), c.getShallowSize());
                }
                break;
            }
        }
        System.exit(0);
    }
}
