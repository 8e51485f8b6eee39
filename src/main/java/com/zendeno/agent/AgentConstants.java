package com.zendeno.agent;

/**
 * Constants shared by the agent and the front end.
 */
public class AgentConstants {

    /**
     * Seconds the Sampler waits after its start before it registers the MBean.
     */
    public static final int MBEAN_DELAY = 10;

    /**
     * Leads every message of the agent protocol.
     */
    public static final byte[] COMM_MAGIC_NUMBER = {(byte) 0x5a, (byte) 0x44, (byte) 0x4e, (byte) 0x4f};

    /**
     * Never instantiated; the class only holds constants.
     */
    private AgentConstants() {
    }
}
