/*
 * Base class for settings groups backed by one JSON object that each subclass assigns. Each getter
 * builds a new setting bound to that object, so writes go straight into it.
 */
package com.ralrerix.android.model.config;

import org.json.JSONObject;

public class BasicSettingCollection {
  
  protected JSONObject json;

  public Setting<Boolean> getBooleanSetting(String name) {
    return new BasicSetting.BooleanSetting(json, name);
  }
  
  public Setting<Integer> getIntegerSetting(String name) {
    return new BasicSetting.IntegerSetting(json, name);
  }
  
  public Setting<String> getStringSetting(String name){
    return new BasicSetting.StringSetting(json, name);
  }

  public JSONObject getJson() {
    return json;
  }

}
