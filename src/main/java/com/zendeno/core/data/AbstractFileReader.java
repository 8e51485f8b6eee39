/*
 * Copies file contents from a DataInput into an OutputStream, either as an exact byte count or as
 * a run of short-length-prefixed deflated chunks, and reports percentage progress through the
 * connection. read lets the superclass consume its fields first, then calls the readHeader hook,
 * then reads a format version int. A failed write on the output does not stop either copy: it sets
 * status to LOCAL, keeps the exception in error2 and goes on reading, so the input is still
 * consumed to the end of the content. status starts as GENERAL.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * Base class for data that transfers file contents, plain or deflated, with progress reporting.
 */
public abstract class AbstractFileReader extends ProfilingData {
    public enum ReadStatus {
        OK,
        NO_DATA,
        GENERAL,
        TEMP_FILE,
        CRC,
        LOCAL,
        LOCAL_RECOVERABLE
    }

    /**
     * Shared chunk size for both copy loops; copyUncompressed never reads more than this per pass.
     */
    private static final int bufferSize = 20480;

    protected final AgentConnection progressReporter;

    protected File file2;
    /**
     * Set to GENERAL by the constructor; the copy methods here only ever change it to LOCAL.
     */
    protected ReadStatus status;
    protected int formatVersion;
    protected Throwable error2;

    protected interface ProgressListener {
        void onProgress(int progress);
    }

    protected AbstractFileReader(AgentConnection progressReporter) {
        this.progressReporter = progressReporter;
        status = ReadStatus.GENERAL;
    }

    protected AbstractFileReader(AgentConnection progressReporter, File file2) {
        this(progressReporter);
        this.file2 = file2;
    }

    public ReadStatus getStatus() {
        return status;
    }

    public File getFile2() {
        return file2;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);
        // Hook for subclass header fields, read after the superclass fields and before the format
        // version int; the default reads nothing.
        this.readHeader(dataReader, version);
        formatVersion = dataReader.readInt();
    }

    protected void readHeader(DataReader dataReader, int version) throws IOException {
    }

    /**
     * Copies exactly contentLength bytes in passes of at most 20480. Example: contentLength 50000
     * gives passes of 20480, 20480 and 9040, reporting 40, 81 and 100 percent. A zero or negative
     * length skips the loop, so the division never runs with a zero divisor.
     */
    protected void copyUncompressed(long contentLength, DataInput dataInput, OutputStream output, ProgressStage stage) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = contentLength;
        while (total > 0) {
            int len = (int) Math.min(total, bufferSize);
            dataInput.readFully(buffer, 0, len);
            try {
                output.write(buffer, 0, len);
            } catch (IOException e) {
                status = ReadStatus.LOCAL;
                error2 = e;
            }
            total -= len;
            if (stage != null) {
                progressReporter.reportProgress(stage,
                        (int) ((contentLength - total) * 100 / contentLength), getEventId(), null);
            }
        }
    }

    // Reads length-prefixed deflated chunks until a non-positive length; returns true if the stream ended with 0.
    protected boolean copyCompressed(long contentLength, DataInput dataInput, OutputStream output, ProgressStage stage) throws IOException {
        // Returns at the first non-positive short length read from the input.
        byte[] buffer = new byte[bufferSize];
        // The counter sits below the inflater, so progress is the number of inflated bytes as a
        // share of contentLength; for example, 30000 inflated bytes of 60000 report 50.
        CountingOutputStream counter = new CountingOutputStream(new BufferedOutputStream(output));
        InflaterOutputStream uncompressor = new InflaterOutputStream(counter);
        short len = dataInput.readShort();
        while (len > 0) {
            dataInput.readFully(buffer, 0, len);
            try {
                uncompressor.write(buffer, 0, len);
            } catch (IOException e) {
                status = ReadStatus.LOCAL;
                error2 = e;
            }
            if (stage != null) {
                progressReporter.reportProgress(stage,
                        (int) (counter.getCount() * 100 / contentLength), getEventId(), null);
            }
            len = dataInput.readShort();
        }
        // Flushes push the inflated bytes through the buffered stream. Neither stream is closed,
        // so the caller's output stays open.
        uncompressor.flush();
        counter.flush();
        return len == 0;
    }

    public Throwable getError2() {
        return error2;
    }
}
