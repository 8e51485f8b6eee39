package com.zendeno.core.decode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds {@link ObjectIdSet} entries keyed by arbitrary objects.
 */
public class ObjectRegistry {
  /**
   * Keys are compared with equals and hashCode of the key objects.
   */
  private Map<Object, ObjectIdSet> entries = new HashMap<Object, ObjectIdSet>();

  public Map<Object, ObjectIdSet> getEntries() {
    return entries;
  }
}
