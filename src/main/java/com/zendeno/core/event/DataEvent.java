/*
 * Wraps profiling data for delivery to DataEventListener callbacks.
 */
package com.zendeno.core.event;

import com.zendeno.core.data.ProfilingData;

import java.util.EventObject;

/**
 * Event carrying profiling data.
 */
public class DataEvent extends EventObject {

  private ProfilingData data;

  public DataEvent(Object source, ProfilingData data) {
    super(source);
    this.data = data;
  }

  public ProfilingData getData() {
    return data;
  }

  /**
   * Returns the data's event id rather than a size, and -1 when data is null.
   */
  public int getDataSize() {
    return data == null ? -1 : data.getEventId();
  }
}
