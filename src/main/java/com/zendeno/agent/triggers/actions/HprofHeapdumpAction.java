/*
 * Writes HotSpot heap dumps through HotSpotDiagnosticMXBean, which it reaches by name and
 * reflection. On VMs without that bean, a dump only prints a warning. The trigger action reads the
 * file, fullGc and number attributes and passes them to triggerHprofDump. That method resolves the
 * final name with Util.getSnapshotFilename, runs the private dump and can gzip the result. The
 * public dump overloads skip name resolution and compression and let exceptions reach the caller.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.agent.util.logging.LogTarget;
import com.zendeno.agent.util.logging.Loggers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

/**
 * Action for writing HPROF heap dumps. The static dump methods can also be
 * called directly to write a heap dump.
 */
public class HprofHeapdumpAction extends TriggerAction {
    /**
     * Base name handed to Util.getSnapshotFilename together with the number flag.
     */
    private String fileName;
    private boolean fullGc;
    private boolean number;

    public HprofHeapdumpAction(XMLElement triggerActionElement) {
        fileName = triggerActionElement.getStringAttribute("file");
        fullGc = triggerActionElement.getBooleanAttribute("fullGc", false);
        number = triggerActionElement.getBooleanAttribute("number", false);
    }

    @Override
    public void execute() {
        triggerHprofDump(Loggers.DEFAULT, fileName, fullGc, number, false);
    }

    /**
     * Returns the path of the written dump, or null on any failure, and never throws. With
     * compress, the dump goes to fileName with a ".dat.hprof" suffix (dumpHeap takes only
     * ".hprof" names) and is gzipped into a new ".hpz"
     * temp file. The ".dat.hprof" file is then deleted and the temp path returned.
     */
    public static String triggerHprofDump(LogTarget logTarget, String fileName, boolean fullGc, boolean number, boolean compress) {
        Class<?> beanClass;
        try {
            beanClass = getBeanClass();
        } catch (Throwable ex) {
            printVmTypeWarning();
            return null;
        }

        try {

            fileName = Util.getSnapshotFilename(fileName, getTempSuffix(compress), number);
            String resultFileName = fileName;
            if (compress) {
                // The compressed target is a new temp file in FileContentReader's temp directory,
                // not a file derived from fileName.
                final File tempFile = File.createTempFile("jhd", ".hpz", FileContentReader.getTempDirectory());
                resultFileName = tempFile.getAbsolutePath();
            }

            dump(logTarget, beanClass, fileName, fullGc);

            if (compress) {
                // Copies the raw dump through gzip into the temp file, then deletes the raw dump
                // so only the .hpz file remains.
                final OutputStream os = new GZIPOutputStream(new FileOutputStream(resultFileName));
                final InputStream is = new FileInputStream(fileName);
                Util.pumpStream(is, os);
                is.close();
                os.close();
                new File(fileName).delete();
            }
            return resultFileName;
        } catch (Throwable ex) {
            System.err.println("ZendeNo> Error saving heap snapshot:");
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Looked up by name. A ClassNotFoundException here makes triggerHprofDump print the VM warning
     * and return null.
     */
    private static Class<?> getBeanClass() throws ClassNotFoundException {
        return Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
    }

    private static void printVmTypeWarning() {
        System.err.println("ZendeNo> ************************************************");
        System.err.println("ZendeNo> WARNING: Could not save HPROF snapshot. ");
        System.err.println("ZendeNo> Only available on Java 6+ Hotspot VMs.");
        System.err.println("ZendeNo> ************************************************");
    }


    public static void dump(LogTarget logTarget, String filename, boolean fullGc) throws Exception {
        dump(logTarget, getBeanClass(), filename, fullGc);
    }

    public static void dump(String filename, boolean fullGc) throws Exception {
        dump(Loggers.DEFAULT, getBeanClass(), filename, fullGc);
    }

    /**
     * Any existing file is deleted first because dumpHeap refuses to overwrite. dumpHeap's boolean
     * is its live-objects flag, so fullGc=true dumps only reachable objects. asSubclass is needed
     * to satisfy getPlatformMXBean's parameter type.
     */
    private static void dump(LogTarget logTarget, Class<?> beanClass, String filename, boolean fullGc) throws Exception {
        new File(filename).delete();
        logTarget.write("Saving heap snapshot '" + filename + "' ... ");
        final Object bean = ManagementFactory.getPlatformMXBean(beanClass.asSubclass(PlatformManagedObject.class));
        final Method method = beanClass.getMethod("dumpHeap", new Class[] {String.class, Boolean.TYPE});
        method.invoke(bean, new Object[] {filename, Boolean.valueOf(fullGc)});
        logTarget.write("Done.");
    }

    public static String getTempSuffix(boolean compress) {
       return compress ? ".dat.hprof" : ".hprof";
    }
}
