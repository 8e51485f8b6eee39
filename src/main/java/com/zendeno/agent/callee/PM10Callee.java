/*
 * Static hooks that instrumented file-stream code calls on open, close, read and write, each
 * forwarding its arguments to the FileProbe held in the shared probe field. Every hook reads that
 * field once into a local, returns at once when it is null, and otherwise makes one probe call,
 * handing anything that call throws to the same probe's handleThrowable. The three open hooks
 * differ only in the constant 0, 1 or 2 they pass as the open type.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.FileProbe;

/**
 * Static entry points for instrumented file streams; the open owner's suffix is the open type.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM10Callee {

    /**
     * Shared by every hook in this class; while it is null, which is its default, each hook
     * returns without doing anything, and assigning a probe switches all of them on together.
     */
    public static FileProbe probe;

    /**
     * Runs after an open returns and passes 0, so the probe tells this open variant from the hooks
     * passing 1 and 2 by that number alone. Since the hook declares Throwable, whatever
     * handleThrowable throws reaches the instrumented caller.
     */
    public static void __ejt_i_exit_open_0(Class type, Object me, String name) throws Throwable {
        FileProbe probe;
        // Reading the field once means the null check and the call below use the same probe
        // object, even if the field is reassigned in between.
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onOpen(0, type, me, name);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_open_1(Class type, Object me, String name) throws Throwable {
        FileProbe probe;
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onOpen(1, type, me, name);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_open_2(Class type, Object me, String name) throws Throwable {
        FileProbe probe;
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onOpen(2, type, me, name);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_close(Class type, Object me) throws Throwable {
        FileProbe probe;
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onClose(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_read(Class type, Object me) throws Throwable {
        FileProbe probe;
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onReadEnter(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The byte count comes first here but last in the write exit hook; each order is passed to the
     * probe unchanged.
     */
    public static void __ejt_i_exit_read(int count, Class type, Object me) throws Throwable {
        FileProbe probe;
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onReadExit(count, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Read and write failures both reach onIoException with the same argument shape, so the call
     * itself does not tell the probe which kind of operation failed.
     */
    public static void __ejt_i_exception_read(Throwable error, Class type, Object me) throws Throwable {
        FileProbe probe;
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onIoException(error, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_write(Class type, Object me) throws Throwable {
        FileProbe probe;
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onWriteEnter(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_write(Class type, Object me, int count) throws Throwable {
        FileProbe probe;
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onWriteExit(type, me, count);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_write(Throwable error, Class type, Object me) throws Throwable {
        FileProbe probe;
        if ((probe = PM10Callee.probe) == null) return;
        try {
            probe.onIoException(error, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
