package com.zendeno.core.util.io.archive;

import java.io.File;
import java.util.zip.ZipEntry;

/**
 * An entry of a zip archive named relative to the archive root. A directory's entry gets the
 * trailing '/' that marks directories in zip.
 */
public class ArchiveEntry extends ZipEntry
{
    public ArchiveEntry(File file, String name)
    {
        super(file.isDirectory() ? name + "/" : name);
    }

    /**
     * Package-private: ArchiveReader uses it for names read from the archive, which keep any
     * trailing slash they were stored with.
     */
    ArchiveEntry(String name)
    {
        super(name);
    }
}
