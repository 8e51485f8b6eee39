/*
 * Dumps this JVM once, with a known number of Counted objects held live. The tests then open that
 * dump again, open it a second time, open a gzipped copy of it, and open a truncated copy of it.
 * Every open goes through open(), which creates the session with a fresh event queue and asks for
 * the class data. histogramEntry waits for the first list of class summaries and picks the named
 * class from it. The truncated copy must instead end in an unrecoverable error event carrying a
 * DataFileException.
 */
package com.zendeno.core.session;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.data.DataFileException;
import com.zendeno.core.data.FlaggedListRecord;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.event.AgentComEvent.EventType;
import com.zendeno.core.heap.ClassSummary;
import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.report.request.ToggleRequest;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A heap dump of this JVM opened through SessionFactory, answered with its class histogram.
 */
public class HprofSessionTest {

    /** 12 bytes header + long + int + reference (compressed oops) = 28, aligned to 32. */
    static class Counted {
        long a;
        int b;
        Object c;
    }

    /**
     * This many instances are expected in the histogram, so with 32 bytes each the shallow size is
     * 1234 * 32 = 39488.
     */
    private static final int COUNT = 1234;
    /**
     * A static list keeps every Counted reachable, so a dump of live objects still holds all 1234.
     */
    static List<Counted> held = new ArrayList<>();

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File dump;

    @BeforeClass
    public static void dumpThisJvm() throws Exception {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        for (int i = 0; i < COUNT; i++) {
            held.add(new Counted());
        }
        dump = new File(tmp.getRoot(), "test.hprof");
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
    }

    /**
     * The session is returned because class names can only be resolved through its statistics.
     */
    private static LogConfig open(File file, BlockingQueue<AgentComEvent> events) {
        // 0x60: drop unreachable objects, compute retained sizes; true: keep <dump>.analysis
        LogConfig session = SessionFactory.createSession(events::add, true, file, 0x60, null, null, null, false,
                MappingType.NONE, null);
        session.close();
        session.sendCommand(CommandType.HEAP_DUMP_DATA_CLASSES, new ToggleRequest(0, false), events::add);
        return session;
    }

    private static ClassSummary histogramEntry(File file, String className) throws Exception {
        BlockingQueue<AgentComEvent> events = new LinkedBlockingQueue<>();
        LogConfig session = open(file, events);
        while (true) {
            // A null result from the 120-second poll fails the test as "no histogram".
            AgentComEvent event = events.poll(120, TimeUnit.SECONDS);
            assertNotNull("no histogram", event);
            assertTrue(String.valueOf(event.getData()), !event.getType().isFatal());
            // Only the first list record counts: the class is either in it or the test fails, and
            // no later list is awaited.
            if (event.getData() instanceof FlaggedListRecord) {
                for (ClassSummary summary : ((FlaggedListRecord) event.getData()).getItems()) {
                    if (className.equals(summary.getName(session.getStatistics().getObjects()))) {
                        return summary;
                    }
                }
                throw new AssertionError(className + " not in histogram");
            }
        }
    }

    @Test
    public void histogramOfDumpReloadAndGzippedCopy() throws Exception {
        ClassSummary counted = histogramEntry(dump, Counted.class.getName());
        assertEquals(COUNT, counted.getInstanceCount());
        assertEquals(COUNT * 32L, counted.getShallowSize());

        // main.dat inside <dump>.analysis exists only because open() asks for the analysis to be
        // kept.
        File mainFile = new File(dump.getPath() + ".analysis", "main.dat");
        assertTrue(mainFile.isFile());
        // An unchanged modification time after a second open shows the stored analysis was read,
        // not written again.
        long stored = mainFile.lastModified();
        assertEquals(COUNT, histogramEntry(dump, Counted.class.getName()).getInstanceCount());
        assertEquals("second open reloads the analysis", stored, mainFile.lastModified());

        File gz = new File(tmp.getRoot(), "copy.hprof.gz");
        // The gzipped copy has the same content as the dump, so the same 1234 instances must be
        // found through decompression.
        try (InputStream in = new FileInputStream(dump); OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            in.transferTo(out);
        }
        assertEquals(COUNT, histogramEntry(gz, Counted.class.getName()).getInstanceCount());
    }

    @Test
    public void truncatedDumpEndsInError() throws Exception {
        File cut = new File(tmp.getRoot(), "cut.hprof");
        byte[] bytes = Files.readAllBytes(dump.toPath());
        // cut inside a string record past 100000 bytes: a cut between two records would end the records early instead
        int at = 31; // "JAVA PROFILE 1.0.2\0", the id size and the time
        // Each HPROF record is a one-byte tag, a four-byte time and a four-byte body length read
        // at at + 5, so the next record starts 9 + length bytes on. The loop stops at the first
        // tag 1 at or past offset 100000.
        while (at < 100000 || bytes[at] != 1) {
            at += 9 + ByteBuffer.wrap(bytes).getInt(at + 5);
        }
        // This keeps the 9-byte record header and 4 bytes of the body, so the string record ends
        // before the length it declares.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, at + 13));
        BlockingQueue<AgentComEvent> events = new LinkedBlockingQueue<>();
        open(cut, events);
        AgentComEvent event;
        // Earlier events of any other type are skipped, and each wait is at most 60 seconds.
        do {
            event = events.poll(60, TimeUnit.SECONDS);
            assertNotNull("no error reported", event);
        } while (event.getType() != EventType.UNRECOVERABLE_ERROR);
        assertTrue(event.getData() instanceof DataFileException);
        assertTrue(event.getData().toString(), event.getData().toString().contains("Invalid string record"));
    }
}
