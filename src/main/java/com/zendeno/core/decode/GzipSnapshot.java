/*
 * Opens a heap snapshot that may be gzip-compressed by inflating it to an uncompressed file before
 * the inherited analysis reads it, while still reporting the compressed file and its stamp to
 * callers. resolveFile treats input as compressed when it has a .gz or .hpz suffix or when
 * IoUtils.isGzip says so. It writes the inflated data either to a temporary file or to
 * uncompressed.dat in the analysis directory, and reports decompression progress as it goes.
 * getHeapFile and getTimestamp then answer with the compressed file and the value saved before the
 * switch, and dispose removes the temporary file. execute answers some command types locally
 * whenever the superclass returns null.
 */
package com.zendeno.core.decode;

import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.mapping.NameMapper;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.data.EmptyInstanceCounts;
import com.zendeno.core.data.FlaggedListRecord;
import com.zendeno.core.data.ProbeDataSet;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.ThreadSnapshots;
import com.zendeno.core.data.UnreadableRecord;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.report.request.ToggleRequest;
import com.zendeno.core.util.io.IoUtils;
import com.zendeno.core.util.io.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public abstract class GzipSnapshot extends HeapAnalysisSession {

    /**
     * Set only for compressed input; getHeapFile returns it instead of the inherited file.
     */
    private File snapshotFile;
    /**
     * Set only when the inflated copy went to a temp file because there is no analysis directory;
     * dispose deletes it.
     */
    private File tempFile;
    /**
     * The inherited timestamp, saved just before decompression overwrites it with the uncompressed
     * length; it stays null when no decompression ran.
     */
    private Long originalLength;
    
    
    protected GzipSnapshot(
            File analysisDir,
            AgentConnection connection,
            LongMapper longMapper,
            int idSize,
            RecordReader reader,
            boolean pooling,
            boolean retainedEnabled,
            NameMapper nameMapper) {
        super(
                analysisDir,
                0L,
                analysisDir.length(),
                connection,
                longMapper,
                idSize,
                reader,
                pooling,
                retainedEnabled,
                nameMapper);
    }


    @Override
    protected File resolveFile(File snapshotFile, boolean saveInitialState) throws IOException {
        if (snapshotFile.getName().endsWith(".gz")
                || snapshotFile.getName().endsWith(".hpz")
                || IoUtils.isGzip(snapshotFile)) {
            
            this.snapshotFile = snapshotFile;

            File uncompressedFile;

            // Without an analysis directory the copy is a temp file in FileContentReader's temp
            // directory; otherwise it has a fixed name inside that directory.
            if (getAnalysisDir() == null) {
                uncompressedFile = File.createTempFile("jpun", ".hprof", FileContentReader.getTempDirectory());
                tempFile = uncompressedFile;
            } else {
                uncompressedFile = new File(getAnalysisDir(), "uncompressed.dat");
            }
            
            // With saveInitialState false the path is returned without inflating anything.
            if (saveInitialState) {
                final long length = snapshotFile.length();
                try (final OutputStream out = new BufferedOutputStream(new FileOutputStream(uncompressedFile))) {
                    try (final InputStream in = new GZIPInputStream(
                            new BufferedInputStream(
                                    new ProgressInputStream(new FileInputStream(snapshotFile), new ProgressInputStream.ProgressListener()
                                    {
                                        @Override
                                        public void onProgress(long progress) {
                                            // Progress counts compressed bytes read against the
                                            // compressed length, so reading 50 MB of a 200 MB file
                                            // reports 25.
                                            reportProgress(ProgressStage.DECOMPRESSING_SNAPSHOT, 100L * progress / length);
                                        }
                                    })))) {
                        IoUtils.copy(in, out);
                    }
                } catch (Throwable t) {
                    // A partial copy is deleted before the failure is rethrown, so no truncated
                    // file is left behind.
                    uncompressedFile.delete();
                    throw t;
                }
                
                // The old timestamp must be saved before the next line replaces it with the
                // inflated length; getTimestamp then returns this saved value.
                originalLength = timestamp;

                timestamp = uncompressedFile.length();
            }
            
            return uncompressedFile;
        }
        // Uncompressed input falls through to the inherited lookup, and none of the fields above
        // are set.
        return super.resolveFile(snapshotFile, saveInitialState);
    }

    @Override
    protected File getHeapFile() {
        return snapshotFile != null ? snapshotFile : super.getHeapFile();
    }
    
    @Override
    protected long getTimestamp() {
        return originalLength != null ? originalLength : super.getTimestamp();
    }

    @Override
    public void dispose() throws IOException {
        super.dispose();
        
        // If the delete fails, the file is scheduled for removal when the JVM exits instead.
        if (tempFile != null && !tempFile.delete()) {
            tempFile.deleteOnExit();
        }
    }

    @Override
    public ProfilingData execute(CommandType type, SnapshotSerializable snapshotSerializable) throws IOException {
        ProfilingData result = super.execute(type, snapshotSerializable);

        if (result != null) {
            return result;
        }

        // Answered locally when the superclass returns null: probe descriptions, the dump's threads
        // and its class histogram; every other type ends as an unanswered command.
        switch (type) {
            case GET_PROBE_DESCRIPTIONS:
                return new ProbeDataSet(true);
            case THREAD_DESCRIPTIONS:
                ThreadSnapshots threads = new ThreadSnapshots();
                threads.getThreads().addAll(getStoredData().values());
                return threads;
            case TOTAL_HEAP_USAGE:
                EmptyInstanceCounts usage = new EmptyInstanceCounts();
                // Builds the histogram from the HEAP_DUMP_DATA_CLASSES answer for ToggleRequest(0,
                // false), casting it to FlaggedListRecord and copying its items.
                usage.getInstanceCounts().addAll(((FlaggedListRecord) super.execute(CommandType.HEAP_DUMP_DATA_CLASSES, new ToggleRequest(0, false))).getItems());
                return usage;
            default:
                return new UnreadableRecord();
        }
    }

    @Override
    public boolean supports(CommandType type, SnapshotSerializable snapshotSerializable) {
        // Claims every request, so types with no local case still reach execute and come back as
        // an UnreadableRecord.
        return true;
    }

    @Override
    public void fillSelected(ProfilingData record) {
    }

}
