package com.zendeno.api.agent.probe;

/**
 * A payload that a probe attaches to the call tree.
 */
public interface PayloadInfo {

    String getDescription();
}
