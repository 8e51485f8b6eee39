/*
 * Routes probe debug output and errors through a replaceable static logger, with the
 * zendeno.probeDebug system property read once at class load.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.util.logging.LogCategory;
import com.zendeno.agent.util.logging.MessageUtil;

public class ProbeDebug {

  private static boolean debugEnabled = !"off".equals(System.getProperty("zendeno.probeDebug", "off"));

  /**
   * With the property set to fail, debugEnabled is also true, and logError then ends the JVM with
   * status 1 after logging.
   */
  private static boolean failFast = "fail".equals(System.getProperty("zendeno.probeDebug"));

  private static volatile DebugLogger logger = new DefaultDebugLogger();

  public static void setLogger(DebugLogger newLogger) {
    logger = newLogger;
  }

  public static boolean isDebugEnabled() {
    // Answers from the current logger; the default one reports true whatever the property says.
    return logger.isEnabled();
  }

  public static void log(LogCategory category, int level, String message) {
    logger.log(category, level, message);
  }

  public static void logError(Throwable t) {
    logger.logError(t);
    if (failFast) {
      System.exit(1);
    }
  }

  private static class DefaultDebugLogger implements DebugLogger {

    public void log(LogCategory category, int level, String message) {
      MessageUtil.debugOut0(category.getId(), level, message + "\n");
    }

    public void logError(Throwable t) {
      if (debugEnabled) {
        MessageUtil.debugOut(t);
      }
    }

    public boolean isEnabled() {
      return true;
    }
  }

  public interface DebugLogger {

    boolean isEnabled();

    void log(LogCategory category, int level, String message);

    void logError(Throwable t);
  }
}
