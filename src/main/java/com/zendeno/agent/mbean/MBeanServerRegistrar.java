package com.zendeno.agent.mbean;

import com.zendeno.agent.Agent;

import javax.management.MBeanServer;

/**
 * Registers the agent's MBean as soon as the application creates its first MBean server (normally
 * the platform server), instead of waiting for the sampler's delayed registration. The
 * registration itself is the host's (Agent.registerMBean), done once.
 */
public class MBeanServerRegistrar {

    private static boolean registered;

    /**
     * The server is not used. The flag is set before the call, so a registerMBean that throws is
     * never retried.
     */
    public static synchronized void register(MBeanServer server) {
        if (!registered) {
            registered = true;
            Agent.registerMBean();
        }
    }
}
