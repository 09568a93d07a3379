/*
 * Wraps the home screen JSON and builds its format settings and button list on first request. Each
 * result is cached, so later calls return the same objects, and changes to the "btns" array after
 * the first call do not reach the list.
 */
package com.ralrerix.android.model.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomHomeScreenSettings {
  private static final String BUTTONS_NAME = "btns";
  private static final String FORMAT_NAME = "fmt";
  
  private HomeScreenFormatSettings mFormatSettings;
  private List<HomeScreenButtonSettings> buttons;
  
  private JSONObject mSrc;
  
  
  CustomHomeScreenSettings (JSONObject src){
    mSrc = src;
  }
  
  public HomeScreenFormatSettings getFormatSettings() {
    
    if (mFormatSettings == null) {
      
      JSONObject fmtJsonObj = mSrc.optJSONObject(FORMAT_NAME);
      
      // without a "fmt" object the format keys sit at the top level
      if (fmtJsonObj == null){
        fmtJsonObj = mSrc;
      }
      
      mFormatSettings = new HomeScreenFormatSettings (fmtJsonObj);
      
    }
        
    return mFormatSettings;
  }
  
  public List<HomeScreenButtonSettings> getButtons(){
    if (buttons == null){
      buttons = new ArrayList<HomeScreenButtonSettings>();
      JSONArray array = mSrc.optJSONArray(BUTTONS_NAME);
      // A missing "btns" array leaves the list empty rather than null. An element that is not an
      // object is passed on as null.
      for (int i = 0; array != null && i < array.length(); i ++){
        buttons.add(new HomeScreenButtonSettings(array.optJSONObject(i)));
      }      
    }
    
    return buttons;
  }
  
 
}
