/*
 * Bundles a list of id/flag entries with the raw bytes of one class file and its nested class
 * files, all read from a single directory, and writes them as one record. The file-reading
 * constructor loads the named class first, then each file whose name starts with the simple name
 * plus '$' and ends in .class. The no-argument constructor leaves the class list null, so write
 * emits only the entries. write emits the entry count and the entries, then one true-prefixed
 * record per class file, then a closing false marker.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.recording.IdFlagPair;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassBundleRequest implements SnapshotSerializable {

  private List<IdFlagPair> entries = new ArrayList();

  private static final String CLASS_SUFFIX = ".class";
  private List<ClassFileEntry> classFiles;

  public ClassBundleRequest(File classDir, String className, String simpleClassName) throws IOException {
    classFiles = new ArrayList();
    readClassFile(classFiles, className, simpleClassName, classDir);
    File[] namesakes = classDir.listFiles();
    for (int i = 0; i < namesakes.length; ++i) {
      File namesake = namesakes[i];
      String baseName = namesake.getName();
      // Keeps only names such as Outer$Inner.class or Outer$1.class when simpleClassName is Outer;
      // other files in the directory are skipped.
      if (!baseName.startsWith(simpleClassName + '$') || !baseName.endsWith(".class")) continue;
      // Strips the suffix, so Outer$Inner.class becomes Outer$Inner, because readClassFile appends
      // it again.
      baseName = baseName.substring(0, baseName.length() - ".class".length());
      readClassFile(classFiles, className, baseName, classDir);
    }
  }

  public ClassBundleRequest() {
  }

  public void addEntry(long id, boolean instances) {
    entries.add(new IdFlagPair(id, instances));
  }

  public List<IdFlagPair> getEntries() {
    return entries;
  }

  @Override
  public void read(DataReader dataReader, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    output.writeInt(entries.size());
    for (Iterator it = entries.iterator(); it.hasNext();) {
      IdFlagPair entry = (IdFlagPair)it.next();
      entry.write(output, kind);
    }
    if (classFiles != null) {
      for (Iterator<ClassFileEntry> it = classFiles.iterator(); it.hasNext();) {
        ClassFileEntry entry = it.next();
        output.writeBoolean(true);
        output.writeUTF(entry.getName());
        output.writeInt(entry.getBytes().length);
        output.write(entry.getBytes());
      }
    }
    // The false marker ends the class list and is written even when no class files were loaded, so
    // the list is always terminated.
    output.writeBoolean(false);
  }

  private static void readClassFile(List<ClassFileEntry> classFiles, String className, String baseName, File classDir) throws IOException {
    File classFile = new File(classDir, baseName + ".class");
    DataInputStream in = new DataInputStream(new FileInputStream(classFile));
    // The buffer is sized to the file length, so readFully fills it exactly; the entry name joins
    // className and the base name with a dot.
    byte[] buf = new byte[(int)classFile.length()];
    in.readFully(buf);
    in.close();
    classFiles.add(new ClassFileEntry(className + "." + baseName, buf));
  }

  private static class ClassFileEntry {

    private String name;
    private byte[] bytes;

    private ClassFileEntry(String name, byte[] bytes) {
      this.name = name;
      this.bytes = bytes;
    }

    public String getName() {
      return name;
    }

    public byte[] getBytes() {
      return bytes;
    }

  }

}
