/*
 * Adds groups that each hold exactly one id/flag entry, wrapped in a singleton list under the
 * given long key.
 */
package com.zendeno.core.report.request;

import com.zendeno.core.recording.IdFlagPair;

import java.util.Collections;

public class SingleReferenceRequest
  extends GroupedRequest {

  public void addSingleEntry(long key, long id, boolean instances) {
    addGroup(key, Collections.singletonList(new IdFlagPair(id, instances)));
  }

}
