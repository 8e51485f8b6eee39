package com.zendeno.agent.probe.jdbc;

import com.google.common.collect.MapMaker;
import com.zendeno.agent.callee.PM32Callee;
import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import org.junit.BeforeClass;
import org.junit.Test;
import sun.rmi.transport.Channel;
import sun.rmi.transport.Connection;
import sun.rmi.transport.ZendeNoConnectionInputStream;
import sun.rmi.transport.tcp.TCPEndpoint;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.rmi.server.RemoteRef;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The RMI probe's client hooks around real calls through an exported object's stub; the server
 * call's stream with and without the call header.
 */
public class RmiProbeTest {

    public interface Orders extends Remote {
        int count() throws RemoteException;
    }

    static class OrdersImpl implements Orders {
        public int count() {
            return 3;
        }
    }

    @BeforeClass
    public static void startAgent() throws Exception {
        ProbeAgent.start("builtin.RmiProbe");
    }

    @Test
    public void clientCallsRecorded() throws Throwable {
        OrdersImpl impl = new OrdersImpl();
        // Port 0 exports on an anonymous port.
        Orders stub = (Orders) UnicastRemoteObject.exportObject(impl, 0);
        // The hooks take the stub's remote reference as the call's receiver, so it is read from
        // the proxy's handler.
        RemoteRef ref = ((RemoteObjectInvocationHandler) Proxy.getInvocationHandler(stub)).getRef();
        Method count = Orders.class.getMethod("count");

        PM32Callee.__ejt_i_enter_invoke(ref.getClass(), ref, stub, count);
        assertEquals(3, stub.count());
        PM32Callee.__ejt_i_exit_invoke(ref.getClass());

        // Forced unexport, so the next call through the stub fails with NoSuchObjectException.
        UnicastRemoteObject.unexportObject(impl, true);
        PM32Callee.__ejt_i_enter_invoke(ref.getClass(), ref, stub, count);
        try {
            stub.count();
            fail();
        } catch (NoSuchObjectException e) {
            PM32Callee.__ejt_i_exception_invoke(e, ref.getClass());
        }

        // the failed call is recorded by the exception hook like a finished one
        BasePayloadInfo payload = ProbeHandler.getJavaCollector().getProbeContext("builtin.RmiProbe").getCollector().getPayloads().iterator().next();
        assertEquals("Client Call " + Orders.class.getName() + ".count", payload.getDescription());
        // Both calls to count land in one payload, so its count is 2.
        assertEquals(2, payload.getCount());
    }

    /**
     * The JDK's RMI classes load the server call's stream, so it runs in a JVM with the agent's
     * classes and Guava on the boot class path, as the README says (main below).
     */
    @Test
    public void serverStreamTakesCallsWithAndWithoutHeader() throws Exception {
        // Same Java binary and JVM arguments as this JVM, so the child runs under the same
        // settings.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().get()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // Appends the jars or directories holding the agent's classes and Guava to the boot class
        // path.
        command.add("-Xbootclasspath/a:" + pathOf(RmiProbe.class) + File.pathSeparator + pathOf(MapMaker.class));
        // The child runs main below; exit value 0 means its assertions passed.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), RmiProbeTest.class.getName()));
        Process server = new ProcessBuilder(command).inheritIO().start();
        try {
            // Allows 60 seconds. destroyForcibly in the finally block ends a child that hangs or
            // has failed.
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        } finally {
            server.destroyForcibly();
        }
    }

    /**
     * Two calls on one connection whose client stays connected: the first from a client with the
     * probe (its header after the argument), the second from one without; both are split by the
     * connection, and the second must not wait for a header.
     */
    public static void main(String[] args) throws Exception {
        PipedOutputStream client = new PipedOutputStream();
        PipedInputStream received = new PipedInputStream(client);
        // The ObjectOutputStream writes its stream header before the first object.
        ObjectOutputStream out = new ObjectOutputStream(client);
        out.writeObject("kiwi");
        // The probe's header follows the first argument: the magic number, then an empty string.
        out.writeInt(RmiProbe.MAGIC_NUMBER);
        out.writeUTF("");
        // The second call carries no header.
        out.writeObject("plum");
        out.flush();
        Channel channel = TCPEndpoint.getLocalEndpoint(0).getChannel();
        ZendeNoConnectionInputStream in = new ZendeNoConnectionInputStream(new Connection() {
            public InputStream getInputStream() { return received; }
            public void releaseInputStream() { }
            public OutputStream getOutputStream() { return client; }
            public void releaseOutputStream() { }
            // Reusable, so the stream treats the client as still connected between the two calls.
            public boolean isReusable() { return true; }
            public void close() { }
            public Channel getChannel() { return channel; }
        }, new RmiProbe(), 0);
        for (String argument : new String[] {"kiwi", "plum"}) {
            assertEquals(argument, in.readObject());
            // Must not block on the second call, which has no header to wait for.
            in.handleNextCall();
            // Both calls are split by the connection, under the endpoint's description.
            assertEquals("RMI connection " + channel.getEndpoint(), in.readSplitting());
        }
    }

    private static String pathOf(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
