/*
 * Callback interface that receives ProgressEvent notifications.
 */
package com.zendeno.core.event;

public interface ProgressListener {

  void onProgress(ProgressEvent progressEvent);

}
