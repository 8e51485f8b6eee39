package com.zendeno.core.comm;

import com.zendeno.core.session.CommandType;
import com.zendeno.core.data.ProfilingData;

/**
 * A callback interface for handling commands.
 */
public interface CommandHandler {

  /**
   * Returns the profiling data produced for the command on this connection.
   */
  ProfilingData handle(CommandType type, AgentConnection conn);
}
