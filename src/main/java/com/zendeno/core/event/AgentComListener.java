package com.zendeno.core.event;

import java.util.EventListener;

/**
 * Listener for events fired by an AgentCom object.
 */
public interface AgentComListener extends EventListener {

  /**
   * Receives every event type; check isFatal to see whether the connection is over.
   */
  void onAgentEvent(AgentComEvent event);
}
