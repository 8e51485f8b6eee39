package com.zendeno.core.util.io.archive;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive; data written between putNextEntry and closeEntry goes into that entry.
 * close finishes the archive.
 */
public class ArchiveWriter extends DataOutputStream
{
    private final ZipOutputStream zip;

    public ArchiveWriter(OutputStream out)
    {
        // DataOutputStream wraps the zip stream, so its write methods fill the entry that is
        // currently open.
        this(new ZipOutputStream(out));
    }

    /**
     * Keeps its own reference to the zip stream to reach the entry methods, which DataOutputStream
     * does not expose.
     */
    private ArchiveWriter(ZipOutputStream zip)
    {
        super(zip);
        this.zip = zip;
    }

    public void putNextEntry(ArchiveEntry entry) throws IOException
    {
        zip.putNextEntry(entry);
    }

    public void closeEntry() throws IOException
    {
        zip.closeEntry();
    }
}
