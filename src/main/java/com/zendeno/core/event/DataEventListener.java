package com.zendeno.core.event;

import java.util.EventListener;

/**
 * Listener for DataEvents fired by an AgentCom object.
 */
public interface DataEventListener extends EventListener {

  /**
   * Interface constant, implicitly public static final for all implementers.
   */
  int DEFAULT_LIMIT = 10;

  void onDataEvent(DataEvent event);
}
