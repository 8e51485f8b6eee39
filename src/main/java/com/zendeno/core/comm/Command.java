/*
 * Groups a command type with its serializable payload, the listener to notify and an event id;
 * toString shows only the type and the id.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.event.AgentComListener;

/**
 * A command together with its payload, listener and id.
 */
class Command {

  CommandType type;

  SnapshotSerializable payload;

  AgentComListener listener;

  int eventId;

  Command(CommandType type, SnapshotSerializable snapshot, AgentComListener listener, int hashCode) {
    this.type = type;
    this.payload = snapshot;
    this.listener = listener;
    // The id is whatever the caller passed as hashCode.
    eventId = hashCode;
  }

  @Override
  public String toString() {
    return "command type: " + type + ", id: " + eventId;
  }
}
