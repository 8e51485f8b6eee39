/*
 * Static file and stream helpers built around a 32 KiB copy buffer. They cover bounded and
 * optionally masked stream copies and an Adler32 checksum over a byte range of a file. They also
 * handle recursive deletion that can defer leftovers to JVM shutdown, archive extraction and
 * creation relative to a base directory, directory copying that also totals file sizes, and a gzip
 * header check.
 */
package com.zendeno.core.util.io;

import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.util.io.archive.ArchiveEntry;
import com.zendeno.core.util.io.archive.ArchiveReader;
import com.zendeno.core.util.io.archive.ArchiveWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

public class IoUtils
{
    /**
     * Created on first deferred delete, together with the single shutdown hook that reads it.
     */
    private static List<File> deleteOnExitList;
    /**
     * 32768 bytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 0x8000;

    private IoUtils()
    {
    }

    public static void copyFile(File src, File dest) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dest));
            // Both streams are buffered; the finally block closes whichever ones were opened,
            // including the input if the output could not be opened.
            copy(in, out);
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }

            if (out != null)
            {
                out.close();
            }
        }
    }

    public static long copy(InputStream in, OutputStream out) throws IOException
    {
        // Long.MAX_VALUE acts as no limit, and no masking is applied.
        return copyMasked(in, out, false, Long.MAX_VALUE);
    }

    public static long copyMasked(InputStream in, OutputStream out, boolean mask, long maxBytes) throws IOException
    {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        // The limit is checked before each read; the last chunk is trimmed, and the trimmed n is
        // what gets added to count. Example: maxBytes 40000 reads 32768, then trims the next 32768
        // to 7232 and stops at 40000, and bytes read past the limit are consumed but not written.
        for (int n; count < maxBytes && (n = in.read(buffer)) != -1; count += n)
        {
            n = (int) Math.min(n, maxBytes - count);

            if (mask)
            {
                for (int i = 0; i < n; i++)
                {
                    // XOR with a fixed byte is its own inverse, so copying masked data with
                    // mask=true again restores it.
                    buffer[i] ^= 0x88;
                }
            }

            out.write(buffer, 0, n);
        }
        return count;
    }

    public static long copyData(DataInput in, DataOutput out, long count) throws IOException
    {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long copied = 0;
        int n = 0;
        // Copies exactly count bytes; readFully throws EOFException if the input ends early, and a
        // count of 0 or less copies nothing.
        while (copied < count)
        {
            n = (int) Math.min(buffer.length, count - copied);
            in.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            copied += n;
        }
        return copied;
    }

    public static long copyTo(InputStream in, DataOutput out) throws IOException
    {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n =0;

        // Copies until end of stream and returns the number of bytes written.
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static long checksum(File file) throws IOException
    {
        return checksumRange(file, 0, file.length());
    }

    public static long checksumRange(File file, long start, long end) throws IOException
    {
        FileInputStream fis = new FileInputStream(file);
        // If the file is shorter than start, fewer bytes are skipped, and the copy then fails with
        // EOFException.
        skipFully(fis, start);
        DataInputStream in = new DataInputStream(new BufferedInputStream(fis));
        // The bytes go through ChecksumOutputStream with an Adler32 into a NullOutputStream, so
        // nothing is kept except the checksum read back afterwards.
        ChecksumOutputStream output = new ChecksumOutputStream(new NullOutputStream(), new Adler32());
        // Covers bytes [start, end) of the file, so checksum(file) covers the whole file.
        copyData(in, new DataOutputStream(output), end - start);

        in.close();
        output.close();
        return output.getChecksum();
    }

    public static boolean deleteRecursively(File file, boolean defer)
    {
        // Contents must go first because File.delete fails on a non-empty directory.
        deleteContents(file, defer);
        boolean deleted = file.delete();
        if (!deleted && defer)
        {
            scheduleDeleteOnExit(file);
        }

        return deleted;
    }

    /**
     * Synchronized so that concurrent callers create one list and register one shutdown hook.
     * Files are deleted at exit in the order added, and because children are scheduled before
     * their parent during recursion, directories come after their contents.
     */
    private static synchronized void scheduleDeleteOnExit(File file)
    {
        if (deleteOnExitList == null)
        {
            deleteOnExitList = new ArrayList<File>();
            Runtime.getRuntime().addShutdownHook(new Thread("jp_delete")
            {
                @Override
                public void run()
                {
                    for (File file : deleteOnExitList)
                    {
                        file.delete();
                    }
                }
            });
        }
        deleteOnExitList.add(file);
    }

    public static void deleteContents(File dir, boolean defer)
    {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or an I/O error, and then there is nothing to
        // delete.
        if (files == null)
        {
            return;
        }

        for (File file : files)
        {
            if (file.isDirectory())
            {
                // recursive delete
                deleteRecursively(file, defer);
            }
            else
            {
                if (!file.delete() && defer)
                {
                    scheduleDeleteOnExit(file);
                }
            }
        }
    }

    /**
     * Entries are processed in reader order. For a file entry, copy reads from the reader itself
     * as the input stream. A file entry's parent directory must already exist, for example from an
     * earlier directory entry, or FileOutputStream fails.
     */
    public static void extractArchive(ArchiveReader input, File destDir) throws IOException
    {
        ArchiveEntry entry = input.getNextEntry();
        while (entry != null)
        {
            File destFile = resolveEntryFile(destDir, entry.getName());
            if (entry.isDirectory())
            {
                destFile.mkdir();
            }
            else
            {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
                copy(input, out);
                out.close();
            }

            entry = input.getNextEntry();
        }
        input.close();
    }

    /**
     * Compares canonical paths so that entry names such as "../x" that resolve outside destDir are
     * rejected. Example: destDir /tmp/out with entry "../x" gives /tmp/x, which is not under
     * "/tmp/out/", so an IOException follows. The trailing separator keeps a sibling such as
     * /tmp/outside from passing.
     */
    private static File resolveEntryFile(File destDir, String entryName) throws IOException
    {
        File destFile = new File(destDir, entryName);
        String basePath = destDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String destPath = destFile.getCanonicalPath();
        if (!destPath.equals(basePath) && !destPath.startsWith(prefix))
        {
            throw new IOException("Archive entry outside of target directory: " + entryName);
        }
        return destFile;
    }

    public static void writeArchive(ArchiveWriter writer, File directory) throws IOException
    {
        // The +1 skips the separator after the base path: for base /data/dir, length 9, the file
        // /data/dir/a/b.txt becomes the entry "a/b.txt".
        int basePathLength = directory.getAbsolutePath().length() + 1;
        addToArchive(writer, basePathLength, directory);
        writer.close();
    }

    private static void addToArchive(ArchiveWriter writer, int basePathLength, File file) throws IOException
    {
        if (file.isDirectory())
        {
            String canonicalPath = file.getAbsolutePath();
            // The base directory itself is shorter than basePathLength, so it gets no entry of its
            // own.
            if (canonicalPath.length() > basePathLength)
            {
                String entryName = canonicalPath.substring(basePathLength);
                // Backslashes become '/' so entry names use forward slashes on every platform.
                writer.putNextEntry(new ArchiveEntry(file, entryName.replace('\\', '/')));
                writer.closeEntry();
            }

            File[] files = file.listFiles();
            for (File subFile : files)
            {
                addToArchive(writer, basePathLength, subFile);
            }
        }
        else
        {
            String entryName = file.getAbsolutePath().substring(basePathLength);
            writer.putNextEntry(new ArchiveEntry(file, entryName.replace('\\', '/')));
            InputStream input = new BufferedInputStream(new FileInputStream(file));
            // The file's bytes are written into the writer as the body of the entry just opened,
            // and closeEntry ends it.
            IoUtils.copyTo(input, writer);
            input.close();
            writer.closeEntry();
        }
    }

    /**
     * Returns the total length of the files visited and copies them too when dest is non-null, so
     * a null dest only measures. With downwards false, subdirectories are neither entered nor
     * copied, but their own length() is still added.
     */
    public static long copyDirectory(File src, File dest, boolean downwards) throws IOException
    {
        File[] files = src.listFiles();
        if (files == null)
        {
            // Not a directory
            return 0;
        }

        long sum = 0;
        for (File file : files)
        {
            // The canonical form resolves links, and dest2 takes the resolved file's name.
            file = new File(src, file.getName()).getCanonicalFile();
            File dest2 = null;
            if (dest != null)
            {
                dest2 = new File(dest, file.getName());
            }

            if (file.isDirectory() && downwards)
            {
                // Missing target directories are created before recursing so copyFile can open
                // files inside them.
                if (dest2 != null && !dest2.exists())
                {
                    if (!dest2.mkdirs())
                    {
                        throw new IOException("Cannot create " + dest.getPath());
                    }
                }
                sum += copyDirectory(file, dest2, true);
            }
            else
            {
                if (dest2 != null && !file.isDirectory())
                {
                    copyFile(file, dest2);
                }
                sum += file.length();
            }
        }
        return sum;
    }

    /**
     * Loops because a single skip may skip fewer bytes than asked. It stops when skip returns 0 or
     * less, for example at end of stream, so it cannot spin. Returns the count actually skipped: n
     * 100 with skips of 60 then 0 returns 60.
     */
    public static long skipFully(InputStream in, long n) throws IOException
    {
        long toSkip = n;
        while (toSkip > 0)
        {
            long skipped = in.skip(toSkip);
            if (skipped <= 0)
            {
                break;
            }
            toSkip -= skipped;
        }
        return n - toSkip;
    }

    public static boolean isGzip(File file)
    {
        // Only regular files longer than 2 bytes are checked; other files, and any I/O error,
        // which is printed, give false.
        if (file.isFile() && file.length() > 2)
        {
            byte[] header = new byte[2];
            RandomAccessFile raf = null;
            try
            {
                raf = new RandomAccessFile(file, "r");
                raf.readFully(header);
                // The gzip magic number is 0x1f 0x8b; as signed Java bytes these are 31 and -117.
                return header[0] == 31 && header[1] == -117;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (raf != null)
                {
                    try
                    {
                        raf.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }
}
