/*
 * Starts the agent with the JMS probe and calls the enter and exit hooks by hand around a
 * listener's onMessage. The message is a real ActiveMQ text message addressed to the queue
 * "orders". The recorded description is expected to name that destination.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.callee.PM2Callee;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.jms.Message;
import javax.jms.MessageListener;
import java.io.IOException;

import static org.junit.Assert.assertTrue;

/**
 * The JMS probe called through its callee's hooks around a listener receiving a real ActiveMQ
 * message.
 */
public class JmsProbeTest {

    /**
     * Does nothing; only its class, the listener itself and the message reach the hooks.
     */
    static class OrderListener implements MessageListener {
        public void onMessage(Message message) {
        }
    }

    @BeforeClass
    public static void startAgent() throws IOException {
        ProbeAgent.start("builtin.JmsProbe");
    }

    @Test
    public void listenerMessageRecordedWithDestination() throws Throwable {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setJMSDestination(new ActiveMQQueue("orders"));
        OrderListener listener = new OrderListener();
        PM2Callee.__ejt_i_enter_onMessage(OrderListener.class, listener, message);
        listener.onMessage(message);
        PM2Callee.__ejt_i_exit_onMessage(OrderListener.class);

        assertTrue(IoProbesTest.descriptions("builtin.JmsProbe").contains("Destination: queue://orders"));
    }
}
