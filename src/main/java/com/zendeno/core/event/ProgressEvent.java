/*
 * Progress notification holding an event id, the current ProgressStage, a progress value and a
 * message; it has no setters.
 */
package com.zendeno.core.event;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

  private int eventId;
  private ProgressStage progressState;
  private int progress;
  private String message;

  public ProgressEvent(Object source, int eventId, ProgressStage progressState, int progress, String message) {
    super(source);
    this.eventId = eventId;
    this.progressState = progressState;
    this.progress = progress;
    this.message = message;
  }

  public int getEventId() {
    return eventId;
  }

  public ProgressStage getProgressState() {
    return progressState;
  }

  public int getProgress() {
    return progress;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    // The printed class name is ProgressAvailableEvent, and the message is left out.
    return "ProgressAvailableEvent{" +
            "eventId=" + eventId +
            ", progressState=" + progressState +
            ", progress=" + progress +
            '}';
  }
}
