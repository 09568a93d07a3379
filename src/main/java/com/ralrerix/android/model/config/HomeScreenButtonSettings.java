/*
 * Reads one home screen button from its JSON object. The caption and description keys are public
 * names for the inherited setting getters. The action is wrapped as a support object, and the
 * icon's image source and type are settings bound to the nested "icn" object. Each wrapper is
 * created on first request and cached.
 */
package com.ralrerix.android.model.config;

import org.json.JSONObject;

public class HomeScreenButtonSettings  extends BasicSettingCollection{
  private static final String ICON_TYPE = "tp";
  private static final String ICON_IMAGE_SOURCE = "img";
  private static final String ACTION_NAME = "act";
  private static final String ICON = "icn";
  
  public static final String CAPTION_TEXT = "cap";
  public static final String DESCRIPTION_TEXT = "dsc";
  
  
  private HomeScreenSupportObject mAction;
  
  private Setting<String> iconUrl;
  private Setting<Integer> iconType;
  
  
  public HomeScreenButtonSettings(JSONObject json){
    this.json = json;
  }
  
  public HomeScreenSupportObject getAction() {
    if (mAction == null){
      
      JSONObject actionJson = json.optJSONObject(ACTION_NAME);
               
      // a plain number as action is taken as the support object type
      if (actionJson == null){
        
        try {
          // Example: {"act": 3} becomes {"tp": 3}, which is the key HomeScreenSupportObject reads
          // as its type. A missing or non-numeric "act" gives {"tp": 0}.
          actionJson =  new JSONObject().put("tp", json.optInt(ACTION_NAME));
        } catch (Exception ex){}
        
      }
      
      mAction = new HomeScreenSupportObject(actionJson);
    }
    
    return mAction;
  }
  
  public Setting<String> getIconUrl(){
    if (iconUrl == null){
      // Without an "icn" object this returns null and caches nothing, so a later call looks again.
      // The same holds for getIconType.
      JSONObject iconJson = getIconJSONObject();
      if (iconJson != null)
        iconUrl = new BasicSetting.StringSetting(iconJson, ICON_IMAGE_SOURCE);
    }
    
    return iconUrl;
  }
  
  public Setting<Integer> getIconType(){
    if (iconType == null){
      JSONObject iconJson = getIconJSONObject();
      if (iconJson != null)
        iconType = new BasicSetting.IntegerSetting(iconJson, ICON_TYPE);
    }
    
    return iconType;
  }
  
  
  private JSONObject getIconJSONObject() {
    return json.optJSONObject(ICON);
  }

}
