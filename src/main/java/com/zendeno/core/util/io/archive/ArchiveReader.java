package com.zendeno.core.util.io.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip archive entry by entry; reading the stream gives the current entry's data up to its
 * end.
 */
public class ArchiveReader extends ZipInputStream
{
    public ArchiveReader(InputStream in)
    {
        super(in);
    }

    /**
     * Returns null after the last entry. The cast cannot fail because createZipEntry makes every
     * entry an ArchiveEntry.
     */
    @Override
    public ArchiveEntry getNextEntry() throws IOException
    {
        return (ArchiveEntry) super.getNextEntry();
    }

    /**
     * ZipInputStream creates its entries through this hook.
     */
    @Override
    protected ZipEntry createZipEntry(String name)
    {
        return new ArchiveEntry(name);
    }
}
