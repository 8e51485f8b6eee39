/*
 * Names the files found in a data file's companion analysis directory, which sits at the data
 * file's absolute path plus the .analysis suffix. hasAnalysis and deleteAnalysis resolve that
 * directory the same way. hasAnalysis accepts it only when both the main and check files exist,
 * while deleteAnalysis needs only the check file. deleteRecursively and deleteContents call each
 * other to walk the tree depth first, emptying each subdirectory before deleting it.
 */
package com.zendeno.agent.util;

import java.io.File;

/**
 * Encapsulates some of the file names that are used in .analysis directories.
 */
public class AnalysisFiles {
    public static final String mainFile = "main.dat";
    public static final String initialFile = "initial.dat";
    public static final String checkFile = "check.dat";

    public static final String analysisSuffix = ".analysis";
    public static final String instancesFile = "instances.dat";
    public static final String setsFile = "sets.dat";
    public static final String mapFile = "map.dat";
    public static final String outgoingFile = "outgoing.dat";
    public static final String outgoingOffsetFile = "outgoing.off";
    public static final String outgoingOriginalFile = "outgoing.orig";
    public static final String addressFile = "address.dat";
    public static final String retainedFile = "retained.dat";
    public static final String uncompressedFile = "uncompressed.dat";

    public static void deleteAnalysis(File fileOrDir) {
        if (fileOrDir == null) {
            return;
        }

        File analysisDir = new File(fileOrDir.getAbsolutePath() + analysisSuffix);
        // The check file must be a regular file; a directory with the suffix but without that file
        // is left untouched.
        if (analysisDir.isDirectory() && new File(analysisDir, checkFile).isFile()) {
            deleteRecursively(analysisDir);
        }
    }

    public static boolean hasAnalysis(File fileOrDir) {
        File analysisDir = new File(fileOrDir.getAbsolutePath() + analysisSuffix);
        if (analysisDir.isDirectory()
                && new File(analysisDir, mainFile).exists()
                && new File(analysisDir, checkFile).exists()) {
            return true;
        }
        return false;
    }
    
    public static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, which ends the
        // call without deleting anything.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                deleteRecursively(f);
                f.delete();
            }
            else {
                f.delete();
            }
        }
    }

    public static boolean deleteRecursively(File dir) {
        deleteContents(dir);
        // Returns false when any entry inside could not be removed, because a non-empty directory
        // cannot be deleted.
        return dir.delete();
    }
}
