/*
 * Static hooks that instrumented socket, server-socket and socket-channel code calls around stream
 * lookup, connect, close, accept, reads and writes, each forwarding to the SocketProbe in the
 * shared probe field. Each hook copies the field into a local, does nothing while it is null, and
 * otherwise makes one probe call whose failures go to the same probe's handleThrowable. Exception
 * hooks take the thrown error first, most exit hooks take a returned object or count first, and
 * the two connect hooks differ only in the constant 0 or 1 they pass.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.SocketProbe;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * Static entry points for instrumented sockets and socket channels; the connect owner's suffix is the open type.
 * Each hook forwards to the installed probe and returns at once while none is installed.
 */
public class PM11Callee {

    /**
     * Shared by all hooks here; null, the default, turns every hook into an immediate return, and
     * one assignment enables them all.
     */
    public static SocketProbe probe;

    public static void __ejt_i_exit_getStream(Object stream, Class type, Object me) throws Throwable {
        SocketProbe probe;
        // The single read into a local keeps the null check and the probe call on the same object
        // if the field changes concurrently.
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onCloseEvent(stream, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Called after a connect returns, with the address it was given; the 0 here and the 1 in the
     * next hook are the only difference between the two, so the probe separates the connect
     * variants by that number.
     */
    public static void __ejt_i_exit_connect_0(Class type, Object me, SocketAddress address) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            // Because this hook declares Throwable, anything handleThrowable throws in the catch
            // below propagates into the instrumented connect.
            probe.onConnect(0, type, me, address);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_connect_1(Class type, Object me, SocketAddress address) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onConnect(1, type, me, address);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_close(Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onSocketClose(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The accepted socket comes first, then the type and the server socket; unlike most hooks, the
     * receiver here is typed ServerSocket rather than Object, so the hook only fits receivers of
     * that type.
     */
    public static void __ejt_i_exit_socketAccept(Object socket, Class type, ServerSocket me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onServerSocketAccept(socket, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Same shape as the socket accept hook, but the receiver is typed ServerSocketChannel and the
     * accepted channel is passed on first.
     */
    public static void __ejt_i_exit_channelAccept(Object channel, Class type, ServerSocketChannel me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onServerChannelAccept(channel, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_readLong(Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onReadEnter(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Long-typed counts go through their own probe methods, onReadExitLong here and
     * onWriteExitLong below, rather than being narrowed to int.
     */
    public static void __ejt_i_exit_readLong(long count, Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onReadExitLong(count, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readLong(Throwable error, Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onReadException(error, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_readInt(Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onWriteEnter(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The int count from this exit hook is handed on as an int to onReadExitInt, separate from the
     * long path above.
     */
    public static void __ejt_i_exit_readInt(int count, Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onReadExitInt(count, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readInt(Throwable error, Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onWriteException(error, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_writeLong(Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onChannelEnter(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Here too the count arrives first and is forwarded first, before the type and receiver.
     */
    public static void __ejt_i_exit_writeLong(long count, Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onWriteExitLong(count, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeLong(Throwable error, Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onChannelException(error, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_writeInt(Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onChannelWriteEnter(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeInt(int count, Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onWriteExitInt(count, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeInt(Throwable error, Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onChannelWriteException(error, type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_socketWrite(Class type, Object me) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onChannelReadEnter(type, me);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The count sits last in this exit hook, after the type and receiver, and is passed on in that
     * position.
     */
    public static void __ejt_i_exit_socketWrite(Class type, Object me, int count) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onReadCount(type, me, count);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * This is the only exception hook here that carries a count next to the error; both go to the
     * probe unchanged.
     */
    public static void __ejt_i_exception_socketWrite(Throwable error, Class type, Object me, int count) throws Throwable {
        SocketProbe probe;
        if ((probe = PM11Callee.probe) == null) return;
        try {
            probe.onReadCountException(error, type, me, count);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
