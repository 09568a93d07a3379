/*
 * Represents one home screen entry whose integer "tp" value selects its kind, with the
 * SUPPORT_OBJECT_TYPE_ constants naming those values. The type is a live setting, while folder and
 * result set details come from the nested "fd" and "rs" objects. All three wrappers are built on
 * first request and reused. The nested ones are created whatever the type is, and they receive
 * null when their object is absent.
 */
package com.ralrerix.android.model.config;

import org.json.JSONObject;

public class HomeScreenSupportObject {
  /**
   * The named types run from 1 to 8. A missing "tp" reads as 0 through the integer setting, not as
   * this value.
   */
  public static final int SUPPORT_OBJECT_TYPE_UNKNOWN = -1;
  public static final int SUPPORT_OBJECT_TYPE_FOLDER = 1;

  public static final int SUPPORT_OBJECT_TYPE_RESULT_SET = 2;

  public static final int SUPPORT_OBJECT_TYPE_REPORTS = 3;

  public static final int SUPPORT_OBJECT_TYPE_SETTINGS = 4;

  public static final int SUPPORT_OBJECT_TYPE_SHARED_LIBRARY = 5;

  public static final int SUPPORT_OBJECT_TYPE_HELP = 6;

  public static final int SUPPORT_OBJECT_TYPE_CLOUD_PERSONAL = 7;

  public static final int SUPPORT_OBJECT_TYPE_ASYNCH = 8;
  
  private static final String HOME_SCREEN_SUPPORT_TYPE_NAME = "tp";
  private static final String HOME_SCREEN_FOLDER_SETTINGS_NAME = "fd";
  private static final String HOME_SCREEN_RESULT_SET_SETTINGS_NAME = "rs";
  
  

  private HomeScreenResultSetObject mResultSet;
  private HomeScreenFolderObject mFolder;
  private Setting<Integer> mSupportingType;

  protected JSONObject mSrc;

  /**
   * HomeScreenButtonSettings creates instances from an action object, and
   * HomeScreenResultSetSettings creates them from array entries.
   */
  HomeScreenSupportObject(JSONObject src) {
      mSrc = src;
  }

  /**
   * The setting reads and writes "tp" in the source object itself, so setValue changes the type
   * for any code that shares that JSON.
   */
  public Setting<Integer> getSupportingObjectType() {
    if (mSupportingType == null)
      mSupportingType = new BasicSetting.IntegerSetting(mSrc, HOME_SCREEN_SUPPORT_TYPE_NAME);
    
    return mSupportingType;
  }
  
  public HomeScreenFolderObject getFolderObject(){
    if (mFolder == null)
      mFolder = new HomeScreenFolderObject(mSrc.optJSONObject(HOME_SCREEN_FOLDER_SETTINGS_NAME));
    return mFolder;
  }
  
  public HomeScreenResultSetObject getReultSetObject(){
    if (mResultSet == null)
      mResultSet = new HomeScreenResultSetObject(mSrc.optJSONObject(HOME_SCREEN_RESULT_SET_SETTINGS_NAME));
    
    
    return mResultSet;
  }
}
