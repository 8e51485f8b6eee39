/*
 * IOException with a fixed message marking an expected disconnect.
 */
package com.zendeno.core.comm;

import java.io.IOException;

/**
 * Signals a regular disconnect.
 */
public class DisconnectException extends IOException {

  public DisconnectException() {
    super("regular disconnect");
  }
}
