/*
 * Decides whether a cache directory still matches a snapshot byte range and the current
 * name-mapping checksum, using a check.dat file written by writeCheckFile. The file holds an int
 * format version, a byte-order flag, a has-checksum flag and checksum, a Fingerprint of length,
 * head and tail checksums, then file entries each led by true and a final false. isUpToDate reads
 * the fields in that same order, stops at the first mismatch and records the reason for getStatus.
 * writeCheckFile must run after the cache files exist, since it records their current sizes.
 */
package com.zendeno.core.query;

import com.zendeno.core.session.AnalysisError;
import com.zendeno.core.mapping.NameMapper;
import com.zendeno.core.util.io.IoUtils;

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
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.zip.Adler32;

public class CacheValidator {
    private final File snapshotFile;
    private final long offset;
    /**
     * Fingerprint treats this value as the end position of the range, taking length - offset as
     * the range size.
     */
    private final long length;
    private final NameMapper config;
    private AnalysisError status;
    
    /**
     * Any check file written with another number is rejected with OLD_ZENDENO_VERSION, so changing
     * the layout needs a new number here.
     */
    private static final int FORMAT_VERSION = 8;


    public CacheValidator(File snapshotFile, long offset, long length, NameMapper config) {
        this.snapshotFile = snapshotFile;
        this.offset = offset;
        this.length = length;
        this.config = config;
    }


    public boolean isUpToDate(File cacheDir) throws IOException {
        if (!cacheDir.isDirectory()) return false;

        status = null;

        File checkFile = new File(cacheDir, "check.dat");
        if (!checkFile.isFile()) {
            status = AnalysisError.INCOMPLETE;
            return false;
        }

        // Reads must follow the exact order writeCheckFile writes; a shorter or damaged file ends
        // in an EOFException from the stream.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(checkFile)))) {
            if (in.readInt() != FORMAT_VERSION) {
                status = AnalysisError.OLD_ZENDENO_VERSION;
                return false;
            }

            boolean bigEndianCache = in.readBoolean();
            boolean bigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
            if (bigEndianCache != bigEndian) {
                status = AnalysisError.WRONG_ENDIANESS;
                return false;
            }

            boolean cacheHasObfuscation = in.readBoolean();
            long cacheObfuscationId = in.readLong();

            // The checksum is compared only when the current config has one; a cache written with
            // a checksum is still accepted by a config without one.
            if (config.hasChecksum() && (!cacheHasObfuscation || cacheObfuscationId != config.getChecksum())) {
                status = AnalysisError.DIFFERENT_OBFUSCATION;
                return false;
            }

            Fingerprint cacheFingerprint = new Fingerprint(in);
            // The snapshot is checksummed again on every check, so this step costs file reads.
            Fingerprint snapshotFingerprint = new Fingerprint(snapshotFile, offset, length);
            if (!cacheFingerprint.equals(snapshotFingerprint)) {
                status = AnalysisError.WRONG_SNAPSHOT;
                return false;
            }

            // Each listed file must exist with the recorded size; files present in the directory
            // but not listed are not checked.
            while (in.readBoolean()) {
                String path = in.readUTF();
                File file = new File(cacheDir, path);
                long size = in.readLong();
                if (!file.isFile() || file.length() != size) {
                    status = AnalysisError.INCOMPLETE;
                    return false;
                }
            }

            return true;
        }
    }

    public AnalysisError getStatus() {
        return status;
    }


    public void writeCheckFile(File cacheDir) throws IOException {
        File checkFile = new File(cacheDir, "check.dat");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checkFile)));
        out.writeInt(FORMAT_VERSION);
        out.writeBoolean(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
        out.writeBoolean(config.hasChecksum());
        out.writeLong(config.getChecksum());

        Fingerprint snapshotFingerprint = new Fingerprint(snapshotFile, offset, length);
        snapshotFingerprint.writeTo(out);

        // rootPathLength strips the directory and its separator, e.g. "/tmp/c" (6 chars) gives 7
        // and "/tmp/c/a/b.dat" is stored as "a/b.dat".
        writeFileEntries(cacheDir, cacheDir.getAbsolutePath().length() + 1, checkFile, out);
        // The false flag ends the entry list that isUpToDate reads with its while loop.
        out.writeBoolean(false);
        out.close();
    }


    /**
     * Recurses into subdirectories, writing entries only for files and leaving out check.dat
     * itself through a canonical path comparison.
     */
    private void writeFileEntries(File currentDir, int rootPathLength, File checkFile, DataOutputStream out) throws IOException {
        File[] files = currentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    writeFileEntries(file, rootPathLength, checkFile, out);
                } else if (!file.getCanonicalFile().equals(checkFile.getCanonicalFile())) {
                    out.writeBoolean(true);
                    out.writeUTF(file.getAbsolutePath().substring(rootPathLength));
                    out.writeLong(file.length());
                }
            }
        }
    }


    /**
     * Head and tail checksums each cover CHECKSUM_BLOCKS buffers of BUFFER_SIZE bytes, i.e. 5 MiB
     * per end.
     */
    private static class Fingerprint {
        public static final int BUFFER_SIZE = 1048576;
        public static final int CHECKSUM_BLOCKS = 5;

        private long length;
        private long headChecksum;
        private long tailChecksum;


        private Fingerprint(File file, long offset, long length) throws IOException {
            this.length = length - offset;

            // Larger ranges are only checksummed at their head and tail
            if (this.length <= 10485760L) {
                headChecksum = IoUtils.checksumRange(file, offset, length);
            } else {
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    byte[] buffer = new byte[BUFFER_SIZE];

                    raf.seek(offset);
                    headChecksum = computeChecksum(raf, buffer);

                    // The tail block starts 5 MiB before the end position, e.g. offset 0 and end
                    // 20 MiB checksum bytes 0 to 5 MiB and 15 to 20 MiB.
                    raf.seek(length - CHECKSUM_BLOCKS * BUFFER_SIZE);
                    tailChecksum = computeChecksum(raf, buffer);
                }
            }
        }


        /**
         * Reads the three longs in the order writeTo writes them.
         */
        private Fingerprint(DataInput in) throws IOException {
            length = in.readLong();
            headChecksum = in.readLong();
            tailChecksum = in.readLong();
        }


        private static long computeChecksum(RandomAccessFile raf, byte[] buffer) throws IOException {
            Adler32 checksum = new Adler32();
            for (int i = 0; i < CHECKSUM_BLOCKS; i++) {
                // readFully fills the whole buffer or throws, so a file shorter than the expected
                // blocks ends in an EOFException.
                raf.readFully(buffer);
                checksum.update(buffer);
            }
            return checksum.getValue();
        }


        public void writeTo(DataOutput out) throws IOException {
            out.writeLong(length);
            out.writeLong(headChecksum);
            out.writeLong(tailChecksum);
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Fingerprint that = (Fingerprint) o;

            if (tailChecksum != that.tailChecksum) return false;
            if (headChecksum != that.headChecksum) return false;
            if (length != that.length) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = (int) (length ^ (length >>> 32));
            result = 31 * result + (int) (headChecksum ^ (headChecksum >>> 32));
            result = 31 * result + (int) (tailChecksum ^ (tailChecksum >>> 32));
            return result;
        }
    }
}
