/*
 * Writes heap dumps with HprofHeapdumpAction and checks the files by their HPROF header text. One
 * test builds the action from trigger XML with numbering on and runs it twice. The other calls
 * triggerHprofDump directly for a gzipped dump and checks that no uncompressed temporary file is
 * left.
 */
package com.zendeno.agent.triggers.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.logging.Loggers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HprofHeapdumpActionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads exactly 18 bytes, the length of "JAVA PROFILE 1.0.2", and closes the stream.
     */
    private static String readHeader(InputStream in) throws Exception {
        byte[] header = new byte[18];
        try (DataInputStream data = new DataInputStream(in)) {
            data.readFully(header);
        }
        return new String(header, "US-ASCII");
    }

    @Test
    public void actionFromTriggerXmlWritesNumberedHprofDump() throws Exception {
        String base = new File(folder.getRoot(), "dump").getPath();
        XMLElement triggers = new XMLElement();
        triggers.parseString("<?xml version=\"1.0\"?>\n<!-- trigger configuration -->\n"
                + "<triggers><timer time=\"1\" group=\"g\"><actions>"
                + "<hprofHeapdump file=\"" + base + "\" fullGc=\"true\" number=\"true\"/>"
                + "</actions></timer></triggers>");
        // Walks triggers, then timer, then actions, to the hprofHeapdump element.
        XMLElement actionElement = triggers.getChildren().get(0).getChildren().get(0).getChildren().get(0);
        assertEquals("hprofHeapdump", actionElement.getName());

        // With number="true", two runs are expected to write base_1.hprof and then base_2.hprof.
        new HprofHeapdumpAction(actionElement).execute();
        new HprofHeapdumpAction(actionElement).execute();

        assertEquals("JAVA PROFILE 1.0.2", readHeader(new FileInputStream(base + "_1.hprof")));
        assertTrue(new File(base + "_2.hprof").isFile());
    }

    @Test
    public void compressedDumpIsGzippedAndLeavesNoUncompressedFile() throws Exception {
        String base = new File(folder.getRoot(), "snap").getPath();
        // The last argument true matches getTempSuffix(true) below, and the result is expected to
        // end in ".hpz".
        String result = HprofHeapdumpAction.triggerHprofDump(Loggers.DEFAULT, base, false, false, true);
        try {
            assertTrue(result.endsWith(".hpz"));
            assertEquals("JAVA PROFILE 1.0.2", readHeader(new GZIPInputStream(new FileInputStream(result))));
            // The temporary file under the compressed suffix must be gone once the dump is
            // written.
            assertFalse(new File(base + HprofHeapdumpAction.getTempSuffix(true)).exists());
        } finally {
            new File(result).delete();
        }
    }
}
