/*
 * Event sent to AgentComListener that carries either data with a type or progress information. The
 * progress constructor always sets the type to PROGRESS_INFO and leaves data null. The data
 * constructor leaves the progress fields at zero or null. EventType marks certain types as fatal.
 */
package com.zendeno.core.event;

import com.zendeno.core.data.ProfilingData;

import java.util.EventObject;

public class AgentComEvent extends EventObject {

  private EventType type;
  private ProfilingData data;
  private int total;
  private ProgressStage state;
  private int progress;
  private String message;

  public AgentComEvent(Object source, EventType type, ProfilingData data) {
    super(source);
    this.type = type;
    this.data = data;
  }

  public AgentComEvent(Object source, ProgressStage state, int progress, int total, String message) {
    super(source);
    this.state = state;
    this.progress = progress;
    this.total = total;
    this.message = message;
    type = EventType.PROGRESS_INFO;
  }

  public EventType getType() {
    return type;
  }

  public ProfilingData getData() {
    return data;
  }

  public int getTotal() {
    return total;
  }

  public ProgressStage getState() {
    return state;
  }

  public int getProgress() {
    return progress;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    // Shows only the class of the data, not its contents.
    return "AgentComEvent: " + type + (data == null ? "" : (", data: " + data.getClass()));
  }

  /**
   * Constants built with the no-argument constructor keep fatal at its default of false. Only
   * those passing true, such as CONNECTION_LOST, TIMED_OUT or CLOSED, return true from isFatal.
   */
  public enum EventType {
    UNRECOVERABLE_ERROR(true),
    CONNECTION_ESTABLISHED,
    PARAMETERS_SET,
    CONNECTION_LOST(true),
    DATA_AVAILABLE,
    RETRYING,
    UNKNOWN_HOST(true),
    NO_VALID_PORT(true),
    TIMED_OUT(true),
    INVALID_LICENSE(true),
    WRONG_LIBRARY_VERSION(true),
    INVALID_LIBRARY_VERSION_ANSWER(true),
    VM_STATE_CHANGED,
    PROGRESS_INFO,
    RETRANSFORMATION_INCOMPLETE,
    CLOSED(true),
    COMMAND_PROCESSED,
    BACKGROUND_ERROR;

    /**
     * Whether this event type is fatal.
     */
    private boolean fatal;

    EventType(boolean fatal) {
      this.fatal = fatal;
    }

    EventType() {
    }

    public boolean isFatal() {
      return fatal;
    }
  }
}
