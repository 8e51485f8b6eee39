/*
 * Receives a heap dump from the agent and places it at the file path read in the header. Format
 * versions 1 and 3 stream the dump bytes, uncompressed or compressed, into that path. If that path
 * can't be opened, the bytes go to a temp file, and if that also fails, to a discarding stream.
 * Any other non-zero version instead names an existing file, which is moved or copied to the
 * requested path. In both branches, status records success or the kind of failure, and analysis
 * files for the resulting file are deleted.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.util.io.IoUtils;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HeapDumpTransfer extends AbstractFileReader {
    private String filePath;

    public HeapDumpTransfer(AgentConnection agentConnection) {
        super(agentConnection);
    }

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        super.readFrom(dataReader, i);
        // Version 0 reads nothing past the header here.
        if (this.formatVersion != 0) {
            if (this.formatVersion == 1 || this.formatVersion == 3) {
                // Length of the dump data that follows, passed to the copy methods.
                long readLong = dataReader.readLong();
                // Starts as a discarding stream, so the copy below still has a target when both
                // file opens fail.
                OutputStream nullOutputStream = new NullOutputStream();
                try {
                    this.file2 = new File(this.filePath);
                    try {
                        nullOutputStream = new BufferedOutputStream(new FileOutputStream(this.file2));
                    } catch (IOException e) {
                        // When the requested path can't be opened, writes to a temp .hprof file
                        // instead, records the error and marks the status as locally recoverable.
                        this.file2 = File.createTempFile("jpro", ".hprof", FileContentReader.getTempDirectory());
                        this.error2 = e;
                        this.status = ReadStatus.LOCAL_RECOVERABLE;
                        nullOutputStream = new BufferedOutputStream(new FileOutputStream(this.file2));
                    }
                    AnalysisFiles.deleteAnalysis(this.file2);
                } catch (IOException e2) {
                    this.error2 = e2;
                    this.status = ReadStatus.LOCAL;
                }
                if (this.formatVersion == 3) {
                    // Status becomes OK only if it is still GENERAL, so a fallback status recorded
                    // above is not overwritten. For version 3, the compressed copy must also
                    // return true.
                    if (copyCompressed(readLong, dataReader, nullOutputStream, ProgressStage.TRANSFERRING_HEAP_DUMP) && this.status == ReadStatus.GENERAL) {
                        this.status = ReadStatus.OK;
                    }
                } else {
                    copyUncompressed(readLong, dataReader, nullOutputStream, ProgressStage.TRANSFERRING_HEAP_DUMP);
                    if (this.status == ReadStatus.GENERAL) {
                        this.status = ReadStatus.OK;
                    }
                }
                nullOutputStream.close();
            } else {
                // the dump was written to a local file; move it to the requested location
                String readUTF = dataReader.readUTF();
                this.file2 = new File(readUTF);
                // A missing or unreadable file ends the read with the status unchanged and no
                // error recorded.
                if (!this.file2.exists() || !this.file2.canRead()) {
                    System.err.println("cannot read temp file");
                    return;
                }
                this.status = ReadStatus.OK;
                try {
                    File canonicalFile = new File(this.filePath).getCanonicalFile();
                    File canonicalFile2 = this.file2.getCanonicalFile();
                    // Comparing canonical paths detects one file named two ways, so it is not
                    // deleted and then moved onto itself.
                    if (!canonicalFile.equals(canonicalFile2)) {
                        canonicalFile.delete();
                        // renameTo can fail, for instance across file systems, so the file is
                        // copied instead.
                        if (!canonicalFile2.renameTo(canonicalFile)) {
                            IoUtils.copyFile(canonicalFile2, canonicalFile);
                        }
                    }
                    this.file2 = canonicalFile;
                } catch (IOException e3) {
                    this.error2 = e3;
                    this.status = ReadStatus.LOCAL_RECOVERABLE;
                }
                AnalysisFiles.deleteAnalysis(this.file2);
            }
        }
        // Any recorded error is printed to standard error and not rethrown.
        if (this.error2 != null) {
            this.error2.printStackTrace();
        }
    }

    public String getFilePath() {
        return this.filePath;
    }

    @Override
    protected void readHeader(DataReader dataReader, int i) throws IOException {
        // The header holds only the requested target path.
        this.filePath = dataReader.readUTF();
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }
}
