/*
 * Sends debug text to ProbeDebug.log, with overloads that turn objects, throwables and numbers
 * into strings. Every typed overload converts its value and hands it to the String overload, and
 * the overloads without a category use LogCategory.COMMON at level 0. A throwable is logged as its
 * toString followed by one message per stack frame. The trace variants log the message and then
 * each frame of the calling thread's current stack.
 */
package com.zendeno.agent.util.logging;

import com.zendeno.agent.probe.context.ProbeDebug;

public class MessageUtil {

    public static native void debugOut0(int logCategory, int errorLevel, String message);

    public static void debugOut(LogCategory logCategory, int errorLevel, String message) {
        // Every overload ends up here, so this is the single call into ProbeDebug.log.
        ProbeDebug.log(logCategory, errorLevel, message);
    }

    public static void debugOut(LogCategory logCategory, int errorLevel, Object object) {
        // A null object is logged as the literal "null" rather than calling toString on it.
        if (object == null) {
            debugOut(logCategory, errorLevel, "null");
        }
        else {
            debugOut(logCategory, errorLevel, object.toString());
        }
    }

    /**
     * t must not be null, since t.toString() is called on it first.
     */
    public static void debugOut(LogCategory logCategory, int errorLevel, Throwable t) {
        debugOut(logCategory, errorLevel, t.toString());
        StackTraceElement[] stackTrace = t.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            // Each frame goes through the Object overload, so a throwable with 3 frames produces 4
            // separate log calls.
            debugOut(logCategory, errorLevel, element);
        }
    }

    public static void debugOut(LogCategory logCategory, int errorLevel, int number) {
        debugOut(logCategory, errorLevel, String.valueOf(number));
    }

    public static void debugOut(LogCategory logCategory, int errorLevel, long number) {
        debugOut(logCategory, errorLevel, String.valueOf(number));
    }

    public static void debugOutWithTrace(LogCategory logCategory, int errorLevel, String message) {
        debugOut(logCategory, errorLevel, message);
        debugStackTrace(logCategory, errorLevel);
    }

    private static void debugStackTrace(LogCategory logCategory, int errorLevel) {
        // Nothing is skipped, so the frames of getStackTrace and of these logging methods are
        // logged too.
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : st) {
            debugOut(logCategory, errorLevel, stackTraceElement);
        }
    }

    static void debugStackTrace() {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : st) {
            // Uses the Object shorthand, so each frame goes to COMMON at level 0 whatever category
            // the caller had in mind.
            debugOut(stackTraceElement);
        }
    }

    public static void debugOut(String message) {
        debugOut(LogCategory.COMMON, 0, message);
    }

    public static void debugOut(Object object) {
        debugOut(LogCategory.COMMON, 0, object);
    }

    public static void debugOut(Throwable throwable) {
        debugOut(LogCategory.COMMON, 0, throwable);
    }

    public static void debugOut(int number) {
        debugOut(LogCategory.COMMON, 0, number);
    }

    public static void debugOut(long number) {
        debugOut(LogCategory.COMMON, 0, number);
    }

    public static void debugOutWithTrace(String message) {
        debugOutWithTrace(LogCategory.COMMON, 0, message);
    }
}
