package com.zendeno.core.comm;

import com.util.bean.Platform;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.annotations.Keep;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.d.reader.FileDumpReader;
import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.mapping.MemberDescriptor;
import com.zendeno.core.mapping.NameMapper;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.util.NativeMethods;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Loads a snapshot through the native agent library.
 */
public class NativeSnapshotLoader extends SnapshotFileInfo {

  static {
    // Runs once at class initialization, so the native methods are registered before any instance
    // can call loadSnapshot.
    NativeMethods.register(NativeSnapshotLoader.class, 1);
  }

  protected final native boolean loadSnapshot(byte[] decompressor, int argument, int priority, Object javaCollector,
                                              Object collector, byte[] snapshotContent, String sessionId, boolean sampleAgent,
                                              byte[] agentLibraryContent);

  /**
   * Passed to loadSnapshot as its argument parameter.
   */
  private int agentFlags;

  /**
   * Source of the snapshot bytes; the inherited file field supplies the decompressor bytes
   * instead.
   */
  private File snapshotFile;

  private final String sessionId;

  /**
   * Forwarded to FileDumpReader.open when perform opens a dump.
   */
  private boolean recording;

  /**
   * Marker that isValidSnapshot counts; matching is byte by byte in this order.
   */
  private static final byte[] MAGIC_BYTES = new byte[]{
          (byte) 0xCA,
          (byte) 0xFE,
          (byte) 0xD0,
          (byte) 0x0D,
  };

  public NativeSnapshotLoader(File file, LoadConnection loadTask, int agentFlags, int eventId,
                              File snapshotFile, String sessionId, boolean recording, boolean openForOverview, MappingType mappingType, File mappingFile) {
    super(file, loadTask, eventId, openForOverview, mappingType, mappingFile);
    this.agentFlags = agentFlags;
    this.snapshotFile = snapshotFile;
    this.sessionId = sessionId;
    this.recording = recording;
  }

  @Override
  public void run() {
    // On platforms other than Windows, run waits half a second before loading; an interrupt only
    // cuts the wait short.
    if(!Platform.isWindows()) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException ie) {
        // ignore
      }
    }

    DeobfuscationTransformer deobfuscationTransformer = null;

    try {
      NameMapper mapping = openMapping();
      // A transformer is created only when the mapping has a checksum; otherwise loadSnapshot
      // receives null for it.
      if (mapping.hasChecksum()) {
        deobfuscationTransformer = new DeobfuscationTransformer(mapping);
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
      owner.reportError("Deobfuscation mapping file could not be loaded:\t\n" + getMappingFile(), e, false);
      return;
    }
    // Reached only when the mapping opened, so the owner gets a no-error report before the native
    // load starts.
    owner.reportError(null, null, false);

    byte[] decompressor = FileContentReader.readBytes(file, true);
    byte[] snapshotFile = FileContentReader.readBytes(this.snapshotFile, false);
    // True only when the system property zendeno.sampleAgent equals "true", ignoring case.
    boolean unitTests = Boolean.getBoolean("zendeno.sampleAgent");
    byte[] agentLibraryContent = FileContentReader.readBytes(FileContentReader.getAgentLibrary(), true);
    // A false result counts as a license error. Headless, the process prints a message and exits
    // with status 1. Otherwise the dialog and the exit are queued on the Swing event thread, and
    // run returns at once.
    if (!loadSnapshot(
            decompressor,
            agentFlags,
            getPriority(),
            collector,
            deobfuscationTransformer,
            snapshotFile,
            sessionId,
            unitTests,
            agentLibraryContent)) {

      // license error
      if (GraphicsEnvironment.isHeadless()) {
        System.err.println("License error: aborting");
        System.exit(1);
      }
      else {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            try {
              // The message dialog is modal, so the exit happens only after the user dismisses it.
              JOptionPane.showMessageDialog(null, "License error. Please check your ZendeNo license key and restart the application.");
              System.err.println("License error: aborting");
              System.exit(1);
            }
            catch (Throwable e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
  }

  @Override
  public JavaCollector getCollector() {
    return collector;
  }

  /**
   * @return number of occurrences of the magic bytes in the stream
   */
  private static int countMagic(DataInputStream is) throws IOException {
    int i = 0;
    int n;
    // Indices 0 to 2 hold the last three bytes of the previous read, so each read fills the buffer
    // from index 3. On the first read they are zero and cannot begin a match, because the marker's
    // first byte is not zero.
    byte[] buf = new byte[10 * 1024];
    while((n = is.read(buf, 3, buf.length - 3)) > 0) {
      // n + 3 counts the valid bytes including the carried prefix; for example, with n = 100,
      // indices 0 to 102 are scanned, and indices 100 to 102 are then copied to the front.
      i += countMagicIn(buf, n + 3);

      // carry the last 3 bytes over to the front for matches across reads
      buf[0] = buf[n];
      buf[1] = buf[n + 1];
      buf[2] = buf[n + 2];
    }
    return i;
  }

  private static int countMagicIn(byte[] buf, int n) {
    int i = 0;
    // Tests start indices 0 through n - 4, so a window never reads past index n - 1. A marker
    // starting in the last three bytes is found on the next call, after the caller carries those
    // bytes to the front. For example, n = 10 tests starts 0 to 6.
    for(int j = 0; j < n - 3; j++) {
      if(buf[j] == MAGIC_BYTES[0] &&
              buf[j + 1] == MAGIC_BYTES[1] &&
              buf[j + 2] == MAGIC_BYTES[2] &&
              buf[j + 3] == MAGIC_BYTES[3]) {
        i++;
      }
    }
    return i;
  }

  static boolean isValidSnapshot(File file) {
    try {
      DataInputStream is;
      // Constructing GZIPInputStream reads the gzip header and throws an IOException if there is
      // none; in that case the file is reopened and read uncompressed.
      try {
        is = new DataInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))));
      }
      catch (IOException ioe) {
        is = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
      }

      int count = countMagic(is);
      is.close();
      // A file passes only when the marker occurs six or more times; any read error yields false.
      return count >= 6;
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
      return false;
    }
  }

  @Override
  public void perform(SnapshotData dataResponse) throws IOException {
    // A failed response leaves the session unset.
    if (dataResponse.isFailed()) {
      return;
    }

    File dumpFile = dataResponse.getDumpFile();
    if (dumpFile != null && dumpFile.isFile()) {
      // A dump is opened only when more than two bytes lie between offset and size. For example,
      // size 1000 with offset 998 gives 2, so nothing is opened, and the dump file is deleted if
      // the heap dump was loaded.
      if (dataResponse.getDumpSize() - dataResponse.getDumpOffset() > 2) {
        try {
          HeapAnalysisSession fileDump = FileDumpReader.open(
                  dumpFile,
                  dataResponse.getDumpOffset(),
                  dataResponse.getDumpSize(),
                  dataResponse.isHeapDumpLoaded(),
                  owner,
                  dataResponse,
                  dataResponse.getVersion(),
                  recording,
                  getPriority(),
                  file,
                  strict
          );

          setSession(fileDump);
        }
        catch (Throwable t) {
          t.printStackTrace();
          dataResponse.setLoadError(t, owner.getHostFile());
        }
      }
      else if (dataResponse.isHeapDumpLoaded()) {
        dumpFile.delete();
      }
    }
  }

  /**
   * Passed to the native loader, which calls these methods by name.
   */
  @Keep
  private static class DeobfuscationTransformer {

    private NameMapper deobfuscator;

    public DeobfuscationTransformer(NameMapper deobfuscator) {
      this.deobfuscator = deobfuscator;
    }

    /**
     * Every transform method returns null when the mapping leaves the name unchanged, so null
     * means keep the original. Class names arrive slash-separated and are converted to dots before
     * lookup; for example, a/b/C becomes a.b.C.
     */
    public String transformClass(String className) {
      String qname = className.replace('/', '.');
      String deobfuscation = deobfuscator.deobfuscate(qname);
      if (qname.equals(deobfuscation)) {
        return null;
      }
      return deobfuscation;
    }

    /**
     * An IOException from the mapper also yields null, the same as no change.
     */
    public String transformField(String className, String field) {
      try {
        String qname = className.replace('/', '.');
        String deobfuscation = deobfuscator.mapMemberName(qname, true, field);
        if (field.equals(deobfuscation)) {
          return null;
        }
        else {
          return deobfuscation;
        }
      } catch (IOException e) {
        return null;
      }
    }

    /**
     * Returns null when the mapper finds no descriptor, when neither name nor signature changes,
     * or on an IOException. Otherwise it returns a two-element array of new name and new
     * signature, where an unchanged element is null.
     */
    public String[] transformMethod(String className, String method, String desc) {
      try {
        String qname = className.replace('/', '.');

        MemberDescriptor deobfuscation = deobfuscator.mapMemberDescriptor(qname, true, method, desc);
        if (deobfuscation == null) {
          return null;
        }

        boolean methodDiff = !method.equals(deobfuscation.getName());
        boolean descDiff = !desc.equals(deobfuscation.getSignature());
        if (!(methodDiff || descDiff)) {
          return null;
        }

        return new String[] {
          methodDiff ? deobfuscation.getName() : null,
          descDiff ? deobfuscation.getSignature() : null
        };
      } catch (IOException e) {
        return null;
      }
    }

    /**
     * Closes the mapper and drops the reference, so no transform method may be called afterwards.
     */
    public void close() {
      deobfuscator.close();
      deobfuscator = null;
    }
  }
}
