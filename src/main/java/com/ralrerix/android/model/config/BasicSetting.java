/*
 * Binds one typed value to one key inside a JSON object, so a setting can be read, written and
 * tested for presence. A dotted name is resolved once in the constructor: it descends through the
 * nested objects and keeps the last part as the key. Subclasses differ only in which opt getter
 * converts the stored value, and each returns that getter's default when the key is absent.
 */
package com.ralrerix.android.model.config;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * a basic setting where the key is a string name of a property in a JSON object
 * 
 *
 * @param <T>
 */
abstract public class BasicSetting<T> implements Setting<T> {
  
  protected String name;
  protected JSONObject parent;
  
  private static final String LOG_TAG = "BasicSetting";
  
  /**
   * Example: "bkg.fll.clr" splits into three parts, the loop runs twice and moves parent to
   * json.bkg and then to its fll child, and name becomes "clr". The split argument is a regex,
   * which is why the dot is escaped. The walk is done once here, so a nested object added after
   * construction is not seen.
   */
  public BasicSetting(JSONObject parent, String name) {
    // a dotted name walks down nested objects; the last part is the key
    if(name.contains(".")) {
      String[] names = name.split("\\.");
      for(int i = 0; i < names.length - 1; i++) {
        parent = parent.optJSONObject(names[i]);
      }
      this.name=names[names.length-1];      
    }else{
      this.name = name;
      this.parent = parent;
    }
    this.parent = parent;
  }
  
  @Override
  public void setValue(T newValue) {
    try {
      // put replaces any existing value, and a null value removes the key. A failure such as a
      // non-finite number is only logged, which leaves the old value in place.
      parent.put(name, newValue);
    } catch (JSONException e) {
      Log.d(LOG_TAG, "Exception while setting value", e);
    }
  }
  
  @Override
  public boolean hasValue() {
    // Only the key is checked, so this is true even when the stored value has the wrong type.
    return parent.has(name);
  }
  
  @Override
  public abstract T getValue();
  
  public static class BooleanSetting extends BasicSetting<Boolean> {
    public BooleanSetting(JSONObject parent, String name) {
      super(parent, name);
    }
    @Override
    public Boolean getValue() {
      // A missing or non-boolean value reads as false. The strings "true" and "false" are also
      // accepted.
      return parent.optBoolean(name);
    }
  }

  public static class StringSetting extends BasicSetting<String> {
    public StringSetting(JSONObject parent, String name) {
      super(parent, name);
    }
    @Override
    public String getValue() {
      // A missing key gives an empty string rather than null.
      return parent.optString(name);
    }
  }
  
  public static class IntegerSetting extends BasicSetting<Integer> {
    public IntegerSetting(JSONObject parent, String name) {
      super(parent, name);
    }
    @Override
    public Integer getValue() {
      // A missing or non-numeric value reads as 0.
      return parent.optInt(name);
    }
  }
  
  public static class LongSetting extends BasicSetting<Long> {
    public LongSetting(JSONObject parent, String name) {
      super(parent, name);
    }
    @Override
    public Long getValue() {
      return parent.optLong(name);
    }
  }
  
  public static class DoubleSetting extends BasicSetting<Double> {
    public DoubleSetting(JSONObject parent, String name) {
      super(parent, name);
    }
    @Override
    public Double getValue() {
      // A missing value reads as NaN, not 0.
      return parent.optDouble(name);
    }
  }


}
