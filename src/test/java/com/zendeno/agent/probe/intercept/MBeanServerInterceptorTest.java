/*
 * The system property makes MBeanServerFactory use DelegatingBuilder, which wraps each creation in
 * two nested hooked calls. A successful creation therefore runs enter, enter, exit, exit. The
 * domain "broken" throws before the inner level, so it runs one enter and then the exception hook
 * as the outer level unwinds. The test compares AgentListener's registration count with its value
 * before the first creation.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.callee.PM39Callee;
import com.zendeno.agent.host.AgentListener;
import com.zendeno.agent.probe.ProbeAgent;
import org.junit.Test;

import java.util.concurrent.Callable;
import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * MBean servers created through MBeanServerFactory with a builder that delegates to the JDK's, the
 * interceptor's hooks around each newMBeanServer as the host places them: the host is asked to
 * register the agent's MBean once, when the outermost call of a nested creation returns; a
 * creation that fails registers nothing and leaves the nesting balanced.
 */
public class MBeanServerInterceptorTest {

    /**
     * Public so that MBeanServerFactory can instantiate it from the class name set in the system
     * property.
     */
    public static class DelegatingBuilder extends MBeanServerBuilder {
        @Override
        public MBeanServer newMBeanServer(final String domain, final MBeanServer outer, final MBeanServerDelegate delegate) {
            return hooked(new Callable<MBeanServer>() {
                public MBeanServer call() {
                    // Thrown before the inner hooked call, so only the outer level's enter and
                    // exception hooks run.
                    if (domain.equals("broken")) {
                        throw new IllegalArgumentException(domain);
                    }
                    return hooked(new Callable<MBeanServer>() {
                        public MBeanServer call() {
                            return DelegatingBuilder.super.newMBeanServer(domain, outer, delegate);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs enter, then the creation, then exit with the created server. An
     * IllegalArgumentException reaches the exception hook and is rethrown unchanged. Other runtime
     * exceptions pass through, and checked throwables are wrapped in IllegalStateException.
     */
    static MBeanServer hooked(Callable<MBeanServer> creation) {
        try {
            PM39Callee.__ejt_i_enter_newMBeanServer(MBeanServerBuilder.class, null);
            MBeanServer server;
            try {
                server = creation.call();
            } catch (IllegalArgumentException e) {
                PM39Callee.__ejt_i_exception_newMBeanServer(e, MBeanServerBuilder.class);
                throw e;
            }
            PM39Callee.__ejt_i_exit_newMBeanServer(server, MBeanServerBuilder.class);
            return server;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    @Test
    public void registeredOnceWhenTheOutermostCreationReturns() throws Exception {
        ProbeAgent.start();
        System.setProperty("javax.management.builder.initial", DelegatingBuilder.class.getName());
        // Counts are relative to this value, since other tests in the same JVM may already have
        // registered the MBean.
        int before = AgentListener.getMBeanRegistrations();
        try {
            MBeanServerFactory.newMBeanServer("broken");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(before, AgentListener.getMBeanRegistrations());
        }
        // The inner exit is nested, so only the outer exit registers, adding one.
        MBeanServerFactory.newMBeanServer("orders");
        assertEquals(before + 1, AgentListener.getMBeanRegistrations());
        // A second server adds nothing: the count stays at before + 1.
        MBeanServerFactory.newMBeanServer("stock");
        assertEquals(before + 1, AgentListener.getMBeanRegistrations());
    }
}
