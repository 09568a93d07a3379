/*
 * Wraps the JSON of a result-set support object and builds two object infos on demand. One is the
 * result set's own, from "oi". The other belongs to a pre-cache folder, from "oi" inside "pcf".
 * Each is cached once built.
 */
package com.ralrerix.android.model.config;

import org.json.JSONObject;

public class HomeScreenResultSetObject {
  
  private static final String PRE_CACHE_NAME = "pcc";
  private static final String FOLDER_OUTER_NAME = "pcf";
  private static final String OI_NAME = "oi";
  
  private ObjectInfoSettings mResultSetOI;
  private ObjectInfoSettings mFolderObjectOI;
  private JSONObject mSrc;

  public HomeScreenResultSetObject(JSONObject src){
    mSrc = src;
  }
  
  public ObjectInfoSettings getResultSetObjectInfo() {
    if (mResultSetOI == null){
      mResultSetOI = new ObjectInfoSettings(mSrc.optJSONObject(OI_NAME));
    }
    
    return mResultSetOI;
  }
  
  /**
   * Returns null while "pcf" is absent, and checks again on each call. If "pcf" exists but has no
   * "oi", the info wraps null.
   */
  public ObjectInfoSettings getPreCacheFolderObjectInfo () {    
    if (mFolderObjectOI == null){
      JSONObject folderObjectJSON = mSrc.optJSONObject(FOLDER_OUTER_NAME);
      if (folderObjectJSON != null)
        mFolderObjectOI = new ObjectInfoSettings(folderObjectJSON.optJSONObject(OI_NAME));
    }
    
    return mFolderObjectOI;
  }  

}
