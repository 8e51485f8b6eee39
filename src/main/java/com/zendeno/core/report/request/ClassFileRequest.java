/*
 * Extends the grouped request with the bytes of a class and its nested class files, loaded from
 * one directory by the static factory. fromClassDirectory returns an empty request when
 * skipClasses is set. Otherwise it reads simpleClassName.class and each simpleClassName$*.class
 * file, naming every entry as className plus a dot plus the file's base name. write first emits
 * the groups from GroupedRequest, then each class as a true flag, name, length and bytes, and
 * finally a false flag that ends the list.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassFileRequest extends GroupedRequest {

  private static final String CLASS_SUFFIX = ".class";
  private List<EmbeddedClassEntry> classFiles;

  public static ClassFileRequest fromClassDirectory(File classDir, String className, String simpleClassName, boolean skipClasses) throws IOException {
    // The skipped case leaves classFiles null, so write emits only the groups and the closing
    // false.
    if (skipClasses) return new ClassFileRequest();
    List<EmbeddedClassEntry> classFiles = new ArrayList();
    readClassFile(classFiles, className, simpleClassName, classDir);
    File[] namesakes = classDir.listFiles();
    for (int i = 0; i < namesakes.length; ++i) {
      File namesake = namesakes[i];
      String baseName = namesake.getName();
      // A file is taken only if both tests pass; for Outer, Outer$1.class and Outer$Inner.class
      // match but OuterHelper.class does not.
      if (!baseName.startsWith(simpleClassName + '$') || !baseName.endsWith(CLASS_SUFFIX)) continue;
      baseName = baseName.substring(0, baseName.length() - CLASS_SUFFIX.length());
      readClassFile(classFiles, className, baseName, classDir);
    }
    return new ClassFileRequest(classFiles);
  }

  private static void readClassFile(List<EmbeddedClassEntry> classFiles, String className, String baseName, File classDir) throws IOException {
    File classFile = new File(classDir, baseName + CLASS_SUFFIX);
    DataInputStream in = new DataInputStream(new FileInputStream(classFile));
    // Allocates exactly the file's length, and readFully either fills it completely or throws.
    byte[] buf = new byte[(int)classFile.length()];
    in.readFully(buf);
    in.close();
    classFiles.add(new EmbeddedClassEntry(className + "." + baseName, buf));
  }

  private ClassFileRequest() {
  }

  private ClassFileRequest(List<EmbeddedClassEntry> classFiles) {
    this.classFiles = classFiles;
  }

  @Override
  public void read(DataReader input, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    super.write(output, kind);
    if (classFiles != null) {
      for (Iterator<EmbeddedClassEntry> it = classFiles.iterator(); it.hasNext();) {
        EmbeddedClassEntry entry = it.next();
        output.writeBoolean(true);
        output.writeUTF(entry.getName());
        output.writeInt(entry.getBytes().length);
        output.write(entry.getBytes());
      }
    }
    output.writeBoolean(false);
  }

  private static class EmbeddedClassEntry {

    private String name;
    private byte[] bytes;

    private EmbeddedClassEntry(String name, byte[] bytes) {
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
