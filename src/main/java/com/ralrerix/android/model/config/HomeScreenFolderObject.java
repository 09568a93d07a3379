/*
 * Wraps the folder part of a support object and accepts a null source. With a null source both
 * flags read false and the object info is built from null. The object info and the raw folder JSON
 * both come from the "oi" key.
 */
package com.ralrerix.android.model.config;

import org.json.JSONObject;

public class HomeScreenFolderObject {
  private static final String FOLDER_OI_NAME = "oi";
  private static final String CHECK_SUBSCRIPTION = "csp";
  private static final String PRE_CACHE_CONTENT = "pcc";
  
  private ObjectInfoSettings mFolderOI;
  
  private JSONObject folderJSON;
  
  private JSONObject mSrc;
  public HomeScreenFolderObject(JSONObject src){
    mSrc = src;
  }
  
  public ObjectInfoSettings getFolderObjectInfo(){
    if (mFolderOI  == null){
      mFolderOI  = new ObjectInfoSettings(mSrc != null ? mSrc.optJSONObject(FOLDER_OI_NAME) : null);
    }    
    return mFolderOI;
  }
  
  public boolean shouldCheckSubscriptionCache(){
    if (mSrc != null)
      return mSrc.optBoolean(CHECK_SUBSCRIPTION, false);    
    return false;
  }
  
  public boolean shouldPreCache(){
    if (mSrc != null)
      return mSrc.optBoolean(PRE_CACHE_CONTENT, false);    
    return false;
  }
    
  public JSONObject getFolderJSON(){
    // While the source or its "oi" object is missing, this stays null and is looked up again on
    // each call.
    if (folderJSON == null && mSrc != null)
      folderJSON = mSrc.optJSONObject(FOLDER_OI_NAME);
    return folderJSON;
  }
}
