/*
 * Carries an integer request kind for the subclasses in this package. Both read and write throw
 * UnsupportedOperationException, so any subclass that is written out must override write.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class BaseRequest implements SnapshotSerializable {

  /**
   * Mutable through setKind, so the kind given at construction can be replaced later.
   */
  private int kind;

  public BaseRequest(int kind) {
    this.kind = kind;
  }

  @Override
  public void read(DataReader input, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  public int getKind() {
    return kind;
  }

  public void setKind(int kind) {
    this.kind = kind;
  }

}
