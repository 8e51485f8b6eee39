/*
 * Declares encode and decode, each turning one long id into another long.
 */
package com.zendeno.core.decode;

public interface LongMapper {
  long encode(long id);
  long decode(long id);
}
