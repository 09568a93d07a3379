/*
 * Receives percent progress for an HttpReq and exposes that request.
 */
package com.ralrerix.android.network;

public interface ProgressListener {
  public void updateProgress(int percent);

  HttpReq getRequest();
}
