/*
 * Declares what a network transport offers: asynchronous requests tagged with a request id, a
 * blocking variant returning a Result, cancellation by uuid, image lookup by request id, progress
 * reporting for an HttpReq and reaction to configuration changes given the old and new JSON.
 * Callback receives responses, flagged as binary or not, and progress; the constants are shared
 * error messages.
 */
package com.ralrerix.android.network;

import org.json.JSONObject;

public interface RequestTransport {
  public static final String INVALID_PARAMETER = "Invalid Parameter";
  public static final String MISSING_PARAMETER = "Missing parameter";
  public static final String READ_BINARY_FAILED = "Read binary file failed";

  public interface Callback {
    void returnResponse(String response, boolean isBinary);

    void reportProgress(int percent);
  }

  public static class Result {
    public String response;
    public boolean success;
  }

  boolean cancelRequest(String uuid);

  void onConfigChanged(JSONObject oldConfig, JSONObject newConfig);

  void reportProgress(int percent, HttpReq request);

  void serverRequest(String postParamsStr, String urlStr, String jsonParamsStr,
                     String requestId, String reportParamStr);

  Result synchronousServerRequest(String postParamsStr, String urlStr) throws InterruptedException;

  String getImage(String requestId);
}
