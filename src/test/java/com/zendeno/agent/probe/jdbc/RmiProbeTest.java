package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.callee.PM32Callee;
import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.rmi.server.RemoteRef;
import java.rmi.server.UnicastRemoteObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The RMI probe's client hooks around real calls through an exported object's stub.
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
        Orders stub = (Orders) UnicastRemoteObject.exportObject(impl, 0);
        RemoteRef ref = ((RemoteObjectInvocationHandler) Proxy.getInvocationHandler(stub)).getRef();
        Method count = Orders.class.getMethod("count");

        PM32Callee.__ejt_i_enter_invoke(ref.getClass(), ref, stub, count);
        assertEquals(3, stub.count());
        PM32Callee.__ejt_i_exit_invoke(ref.getClass());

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
        assertEquals(2, payload.getCount());
    }
}
