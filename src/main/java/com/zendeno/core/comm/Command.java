package com.zendeno.core.comm;

import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.event.AgentComListener;

/**
 * A command together with its payload, listener and id.
 */
class Command {

  CommandType type;

  SnapshotSerializable agent;

  AgentComListener listener;

  int id;

  Command(CommandType type, SnapshotSerializable snapshot, AgentComListener listener, int hashCode) {
    this.type = type;
    this.agent = snapshot;
    this.listener = listener;
    // The id is taken from the given hash code, so nothing here keeps it unique.
    id = hashCode;
  }

  @Override
  public String toString() {
    return "command type: " + type + ", id: " + id;
  }
}
