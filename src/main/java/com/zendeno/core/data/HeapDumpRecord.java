/*
 * Reads a heap dump section. readHeader sets instance sizes on classes already known to the
 * statistics lookup. readFrom, after the base reader sets formatVersion, either copies an inline
 * dump into a checksummed temp file or opens a file path taken from the stream. Status becomes OK
 * only when that file is present and, for the inline case, the checksums match; error version 0
 * and an unreadable path return without setting status.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeapDumpRecord extends AbstractFileReader
{
    public HeapDumpRecord(AgentConnection source)
    {
        super(source);
    }

    @Override
    protected void readHeader(DataReader dataReader, int vmModelVersionId) throws IOException
    {
        ObjectLookup objects = progressReporter.getStatistics().getObjects();
        // Each class entry is preceded by a true boolean, and false ends the list. Entries whose
        // address is not in the lookup are still read and then skipped, so the stream stays
        // aligned.
        while (dataReader.readBoolean())
        {
            long classAddress = dataReader.readId();
            int instanceSize = dataReader.readInt();
            ClassData objectData = (ClassData) objects.get(classAddress);
            if (objectData != null)
            {
                objectData.setInstanceSize(instanceSize);
            }
        }
    }

    @Override
    public void readFrom(DataReader dataReader, int sectionFlag) throws IOException
    {
        super.readFrom(dataReader, sectionFlag);

        if (formatVersion == 10)
        {
            status = ReadStatus.NO_DATA;
            return;
        }
        if (formatVersion == 0)
        {
            System.err.println("native library snapshot error");
            return;
        }
        // Version 1 carries the dump inline: a long byte count, then the bytes, then an int
        // checksum that is compared with the one computed while the temp file was written.
        if (formatVersion == 1)
        {
            long uncompressed = dataReader.readLong();
            file2 = File.createTempFile("jpro", ".hdp", FileContentReader.getTempDirectory());
            ChecksumOutputStream checksumOutputStream = new ChecksumOutputStream(new FileOutputStream(file2));
            copyUncompressed(uncompressed, dataReader, checksumOutputStream, ProgressStage.TRANSFERRING_HEAP_DUMP);
            checksumOutputStream.close();
            int serverChecksum = dataReader.readInt();
            // The local checksum is cast to int because the checksum from the stream is read with
            // readInt.
            int localChecksum = (int) checksumOutputStream.getChecksum();
            if (serverChecksum != localChecksum)
            {
                System.err.println("crc error: " + serverChecksum + ", local: " + checksumOutputStream.getChecksum());
                status = ReadStatus.CRC;
                return;
            }
        }
        else
        {
            // Any other version sends only a file path; if that file is missing or unreadable,
            // readFrom returns without setting status.
            String tmpFileName = dataReader.readUTF();
            file2 = new File(tmpFileName);
            if (!file2.exists() || !file2.canRead())
            {
                System.err.println("cannot read temp file");
                return;
            }
        }
        status = ReadStatus.OK;
    }

    @Override
    public boolean isCompound()
    {
        return true;
    }

    @Override
    public boolean isStreamable()
    {
        return true;
    }

    @Override
    public boolean isChunked()
    {
        return true;
    }
}
