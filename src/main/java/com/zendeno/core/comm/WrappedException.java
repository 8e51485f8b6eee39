/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.zendeno.core.comm;

public class WrappedException extends RuntimeException {

  public WrappedException(Throwable cause) {
    super(cause);
  }
}
