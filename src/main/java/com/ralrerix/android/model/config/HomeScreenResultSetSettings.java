/*
 * Wraps result-set settings JSON and builds two things on first use: the result set's object info
 * from "oi", and the supporting objects from the "sobs" array. Each is then cached and returned
 * unchanged.
 */
package com.ralrerix.android.model.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeScreenResultSetSettings {
  
  private static final String POSITION = "pb.pos";
  private ObjectInfoSettings mResultSetOI;
  private static final String OPACITY = "pb.opa";
  private static final String IS_VISIBLE = "pb.iv";
  private static final String COLOR = "pb.clr";
  private static final String RESULT_SET_OI_NAME = "oi";
  private static final String SUPPORTING_OBJECTS_NAME = "sobs";
  
  private JSONObject json;
  private List<HomeScreenSupportObject> mSupportingObjects;
  
  /**
   * Keeps the object by reference, so each getter reads whatever the object holds at the time it
   * first runs.
   */
  HomeScreenResultSetSettings(JSONObject json){
    this.json = json;
  }
  
  public ObjectInfoSettings getResultSet(){
    if (mResultSetOI == null){
      mResultSetOI = new ObjectInfoSettings(json.optJSONObject(RESULT_SET_OI_NAME)); 
    }
    
    return mResultSetOI;
  }
    
  public List<HomeScreenSupportObject> getSupportingObjects(){
    if (mSupportingObjects == null){
      mSupportingObjects = new ArrayList<HomeScreenSupportObject>();
      JSONArray array = json.optJSONArray(SUPPORTING_OBJECTS_NAME);
      // A missing "sobs" yields an empty list, and that list is cached. Entries added to the array
      // later are not picked up.
      if (array != null){
        for (int i = 0; i < array.length(); i ++){
          mSupportingObjects.add(new HomeScreenSupportObject(array.optJSONObject(i)));
        }       
      }
    }
    
    return mSupportingObjects;
  }

}
