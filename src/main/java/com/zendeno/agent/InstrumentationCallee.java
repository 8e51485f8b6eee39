/*
 * Static hooks called by instrumented bytecode for method entry and exit, exception handlers,
 * network I/O, sleeps and line-number hints. Each hook forwards to a native method, along with a
 * thread id taken from the calling thread's ZendeNoThreadManager. The call-tree hooks do nothing
 * while callTreeRecording is false; the network I/O, sleep and SUID hooks run regardless. Class
 * identifiers arrive as two 16-bit shorts that are put back together into one int.
 * setAllocRecording copies the allocation flag into a field on java.lang.String when that field
 * can be set, and always into AllocationCallee.allocRecording.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.SerialVersionUidComputer;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * Methods called from instrumented code.
 */
public final class InstrumentationCallee {

    /**
     * The switch checked by the call-tree hooks below; it changes only through
     * setCallTreeRecording.
     */
    private static boolean callTreeRecording = false;
    // cached field for setting zendenoCallAgent
    private static Field zendenoCallAgentField;
    // set once the field lookup has failed, so that it is not attempted again
    private static boolean callAgentFieldNotFound = false;

    private static final String ZENDENO_CALL_AGENT_FIELD_NAME = "zendenoCallAgent";

    static native long enterMethod(int methodId, short lineNumber, boolean wait, long threadId, boolean fixedLineNumber);

    static native long exitMethod(int methodId, long threadId);

    static native void enterFilteredMethod(int methodId, short lineNumber, long threadId);

    static native void exitFilteredMethod(int methodId, long threadId);

    static native void exceptionHandlerMethod(int methodId, long threadId);

    static native void netIOMethod(int methodMarker, long threadId);

    static native void lineNumberHint(short lineNumber, long threadId);

    private InstrumentationCallee() {
    }

    public static boolean isCallTreeRecording() {
        return callTreeRecording;
    }

    /**
     * Returns the value held before the change. For example, calling with false while recording is
     * on returns true.
     */
    public static boolean setCallTreeRecording(boolean isCpuRecording) {
        boolean previous = callTreeRecording;
        callTreeRecording = isCpuRecording;
        return previous;
    }

    static void setAllocRecording(boolean isAllocRecording) {
        // set marker field in java.lang.String (with setAccessible)
        if (!callAgentFieldNotFound) {
            try {
                if (zendenoCallAgentField == null) {
                    PrivilegedExceptionAction<Object> findSupportField = new PrivilegedExceptionAction<Object>() {
                        public Object run() throws NoSuchFieldException {
                            zendenoCallAgentField = String.class.getDeclaredField(ZENDENO_CALL_AGENT_FIELD_NAME);
                            zendenoCallAgentField.setAccessible(true);
                            return null;
                        }
                    };
                    // Running the lookup in doPrivileged means getDeclaredField and setAccessible
                    // are checked against this class's permissions when a security manager is
                    // active.
                    AccessController.doPrivileged(findSupportField);
                }
                // The receiver is null because a static field is being set.
                zendenoCallAgentField.setBoolean(null, isAllocRecording);
            } catch (Exception e) {
                callAgentFieldNotFound = true;
            }
        }

        // set static class field in com.zendeno.agent.AllocationCallee
        AllocationCallee.allocRecording = isAllocRecording;
    }

    static boolean isAllocRecording() {
        return AllocationCallee.allocRecording;
    }

    public static void __ejt_linenumber_hint(short lineNumber) {
        if (callTreeRecording) {
            lineNumberHint(lineNumber, getThreadId());
        }
    }

    public static void __ejt_enterConstructor(short classLow16, short classHigh16, short methodId) {
        if (callTreeRecording) {
            // The low half is masked to 16 bits to undo sign extension, then the high half is
            // shifted up. For example, low -1 (0xFFFF) and high 2 give 0x0002FFFF. Constructors
            // pass wait as true and ordinary entries pass false.
            enterMethod(classLow16 & 0xffff | classHigh16 << 16, methodId, true, getThreadId(), true);
        }
    }

    public static void __ejt_filter_enterMethod(short classLow16, short classHigh16, short methodId) {
        if (callTreeRecording) {
            enterFilteredMethod(classLow16 & 0xffff | classHigh16 << 16, methodId, getThreadId());
        }
    }

    public static void __ejt_filter_exitMethod(short classLow16, short classHigh16) {
        if (callTreeRecording) {
            exitFilteredMethod(classLow16 & 0xffff | classHigh16 << 16, getThreadId());
        }
    }

    public static void __ejt_enterMethod(short classLow16, short classHigh16, short methodId) {
        if (callTreeRecording) {
            enterMethod(classLow16 & 0xffff | classHigh16 << 16, methodId, false, getThreadId(), true);
        }
    }

    public static void __ejt_exitMethod(short classLow16, short classHigh16) {
        if (callTreeRecording) {
            exitMethod(classLow16 & 0xffff | classHigh16 << 16, getThreadId());
        }
    }

    public static void __ejt_exceptionHandlerMethod(short classLow16, short classHigh16) {
        if (callTreeRecording) {
            exceptionHandlerMethod(classLow16 & 0xffff | classHigh16 << 16, getThreadId());
        }
    }

    public static void __ejt_netIOMethod(short classLow16, short classHigh16) {
        // Unlike the other class-id hooks, this one does not check callTreeRecording.
        netIOMethod(classLow16 & 0xffff | classHigh16 << 16, getThreadId());
    }

    public static void __ejt_enterSleep() {
        LockManager.handleSleep(Thread.currentThread(), true);
    }

    public static void __ejt_exitSleep() {
        LockManager.handleSleep(Thread.currentThread(), false);
    }

    public static long __ejt_computeDefaultSUID(Class clazz) {
        return SerialVersionUidComputer.compute(clazz);
    }

    /**
     * Thread id comes from the per-thread ZendeNoThreadManager, not from Thread.getId.
     */
    private static long getThreadId() {
        ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        return threadManager.threadId;
    }

    /**
     * Overload for callers that already hold a combined marker id; it also ignores
     * callTreeRecording.
     */
    public static void netIOMethod(int markerId) {
        netIOMethod(markerId, getThreadId());
    }

}
