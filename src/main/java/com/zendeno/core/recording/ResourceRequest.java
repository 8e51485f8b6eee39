/*
 * Carries a resource, its kind and text content and, optionally, the files of a directory, as
 * profiling data. read restores only the kind and content after the inherited fields, while write
 * emits a different layout that starts with the enabled and included flags and branches on them.
 * Setters configure the request before write, and ReportOptions, when set, are nested at the end
 * of the full form.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.util.io.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ResourceRequest
        extends ProfilingData {
    /**
     * With these defaults write takes the full form: enabled false with included true sends kind,
     * content, hint, directory entries, recursive flag and options.
     */
    private boolean enabled = false;
    private boolean included = true;
    private String content;
    private int kind;
    private File directory;
    private String hint;
    private boolean hintFlag;
    private ReportOptions options;
    private boolean recursive;

    public ResourceRequest() {
    }

    public ResourceRequest(boolean included) {
        this.included = included;
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);
        this.kind = dataReader.readInt();
        // Content is a byte count followed by that many UTF-8 bytes; a count of 0 or less yields
        // an empty string rather than null.
        int length = dataReader.readInt();
        if (length > 0) {
            byte[] bytes = new byte[length];
            dataReader.readFully(bytes);
            this.content = new String(bytes, "UTF-8");
        } else {
            this.content = "";
        }
    }

    @Override
    public synchronized void write(ProfilingDataOutput output, int version) throws IOException {
        output.writeBoolean(this.enabled);
        // The enabled form carries only the included flag and, if included, the hint and its flag;
        // no content or files are sent.
        if (this.enabled) {
            output.writeBoolean(this.included);
            if (this.included) {
                output.writeUTF(this.hint);
                output.writeBoolean(this.hintFlag);
            }
        } else {
            output.writeBoolean(this.included);
            // Requires content to be set, because getBytes is called on it; when included is false
            // nothing follows this boolean.
            if (this.included) {
                output.writeInt(this.kind);
                // The length is the UTF-8 byte count, not the character count, matching how read
                // decodes it; a single "é" gives 2.
                byte[] bytes = this.content.getBytes("UTF-8");
                output.writeInt(bytes.length);
                output.write(bytes);
                output.writeUTF(this.hint);
                output.writeBoolean(this.hintFlag);
                // each directory entry is sent by name, followed by its length and content for regular files
                if (this.directory != null && this.directory.isDirectory()) {
                    // A missing or non-directory path, or a listing that returns null, is sent as
                    // a count of 0. For a directory holding a 5-byte a.txt and a subfolder sub,
                    // the output in listing order is 2, a.txt, 5, the five bytes, sub, 0.
                    File[] files = this.directory.listFiles();
                    if (files != null) {
                        output.writeInt(files.length);
                        int count = files.length;
                        int index = 0;
                        while (index < count) {
                            File file = files[index];
                            output.writeUTF(file.getName());
                            if (file.isFile()) {
                                output.writeInt((int)file.length());
                                FileInputStream fileInputStream = new FileInputStream(file);
                                IoUtils.copyTo(fileInputStream, output);
                                fileInputStream.close();
                            } else {
                                output.writeInt(0);
                            }
                            ++index;
                        }
                    } else {
                        output.writeInt(0);
                    }
                } else {
                    output.writeInt(0);
                }
                output.writeBoolean(this.recursive);
                // A presence boolean precedes the options so the reader knows whether a
                // ReportOptions block follows.
                if (this.options != null) {
                    output.writeBoolean(true);
                    this.options.write(output, version);
                } else {
                    output.writeBoolean(false);
                }
            }
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

    public int getKind() {
        return this.kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setHint(String hint, boolean hintFlag) {
        this.hint = hint;
        this.hintFlag = hintFlag;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public void setOptions(ReportOptions reportOptions) {
        this.options = reportOptions;
    }

    public ReportOptions getOptions() {
        return this.options;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean isRecursive() {
        return this.recursive;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
