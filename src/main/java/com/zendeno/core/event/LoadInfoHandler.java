/*
 * Callback that answers a LoadInfo with a ResourceRequest.
 */
package com.zendeno.core.event;

import com.zendeno.core.data.LoadInfo;
import com.zendeno.core.recording.ResourceRequest;

public interface LoadInfoHandler {

  ResourceRequest handleLoadInfo(LoadInfo info);
}
