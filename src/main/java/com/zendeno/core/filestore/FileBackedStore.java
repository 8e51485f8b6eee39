/*
 * Gives a SizedStore a file on disk: either the given file, created when missing, or a temp file
 * marked temporary. The constructor sizes new files to totalSize, then hands an open
 * RandomAccessFile to the subclass's initialize, which takes it over. Temporary files are deleted
 * by flush, by finalize or at exit, and getFile returns whatever output file was set.
 */
package com.zendeno.core.filestore;

import com.zendeno.agent.util.FileContentReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class FileBackedStore extends SizedStore {
    protected File backingFile;
    /**
     * True when the given file already existed. Such a file is neither resized nor preallocated,
     * so its contents are kept.
     */
    protected boolean existed = false;
    private boolean temporary;
    protected File outputFile;

    /**
     * @param rowLength       number of rows
     * @param rowSize         size of a row in bytes
     * @param fileOrDirectory backing file, or null for a temporary file
     */
    protected FileBackedStore(int rowLength, int rowSize, File fileOrDirectory) throws IOException {
        super(rowLength, rowSize);
        if (fileOrDirectory != null) {
            backingFile = fileOrDirectory;
            if (backingFile.exists()) {
                existed = true;
            } else {
                backingFile.createNewFile();
            }
        }
        // Also reached when createNewFile did not create the given file, which then falls back to
        // a temp file.
        if (backingFile == null || !backingFile.exists()) {
            backingFile = File.createTempFile("jpmp", ".tmp", FileContentReader.getTempDirectory());
            temporary = true;
        }
        RandomAccessFile file = new RandomAccessFile(backingFile, "rw");
        try {
            if (!existed) {
                // A new file is set to count times row size bytes before initialize sees it.
                file.setLength(totalSize);
            }
            initialize(file);

            if (temporary)
                backingFile.deleteOnExit();
        } catch (IOException e) {
            // On failure the file is closed and a temp file removed before the exception is
            // rethrown; an error from close is ignored.
            try {
                file.close();
            } catch (Throwable t) {
            }
            if (temporary)
                backingFile.delete();
            throw e;
        }
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    protected abstract void initialize(RandomAccessFile file) throws IOException;

    /**
     * Writes zero blocks of 512 KiB from the current file position until at least totalSize + 5000
     * bytes are written. Example: a totalSize of 1,000,000 writes two blocks, 1,048,576 bytes.
     */
    protected final void preallocate(RandomAccessFile file) throws IOException {
        if (!existed) {
            byte[] buf = new byte[512 * 1024];
            for (long i = 0; i < totalSize + 5000; ) {
                file.write(buf);
                i += buf.length;
            }
        }
    }

    @Override
    protected boolean isDisposable() {
        return temporary;
    }

    @Override
    protected File getBackingFile() {
        return backingFile;
    }

    @Override
    protected File getOutputFile() {
        return outputFile;
    }

    @Override
    protected void finalize() throws Throwable {
        if (temporary) {
            backingFile.delete();
        }
        super.finalize();
    }

    @Override
    public void flush() {
        if (temporary) {
            // If the temp file cannot be deleted now, it is left for deletion at exit.
            if (!backingFile.delete()) {
                try {
                    backingFile.deleteOnExit();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public File getFile() throws IOException {
        // Null unless setOutputFile was called.
        return outputFile;
    }
}
