/*
 * Defines one bit flag per feature category, together with their display names. Callers combine
 * the flags with bitwise OR, and MLog logs a message only when its flags overlap the enabled set.
 * toString turns a combination into dot-joined names, walking the bits in the same order as the
 * names array.
 */
package com.ralrerix.android.utils.logging;

public class MLogFeature {
    /**
     * Entry i names the flag 1 << i, so this order must match the constants below.
     */
    public static final String [] featureNames = {
        "RECONCILE",
        "BACKGROUND_SYNC",
        "PRELOAD",
        "RWD_EXECUTION",
        "TRANSACTION",
        "LINK_DRILL",
        "MANIPULATION",
        "PUSH_NOTIFICATION",
        "LOGIN",
        "APPLY_CONFIGURATION",
        "DSSCONTROLLER",
        "DSSSERVICE_FACTORY",
        "CACHE",
        "FOLDER_BROWSE",
        "ACTIVITY_LIFE_CYCLE_LOGGING",
        "JS_INTERFACE",
        "EXTERNAL_URL",
        "COFIGURATION_AUTO_UPDATED",
        "DOCUMENT_REFRESH"
    };
    
    /**
     * All 32 bits set, equal to -1, so it overlaps any non-zero feature set.
     */
    public static final int GENERAL = 0xffffffff;
    public static final int RECONCILE = 1; 
    public static final int BACKGROUND_SYNC = 1 << 1; 
    public static final int PRELOAD = 1 << 2;             
    public static final int RWD_EXECUTION = 1 << 3;       
    public static final int TRANSACTION = 1 << 4;         
    public static final int LINK_DRILL = 1 << 5;          
    public static final int MANIPULATION = 1 << 6;        
    public static final int PUSH_NOTIFICATION = 1 << 7;              
    public static final int LOGIN = 1 << 8;               
    public static final int APPLY_CONFIGURATION = 1 << 9; 
    public static final int DSSCONTROLLER = 1 << 10;    
    public static final int DSSSERVICE_FACTORY = 1 << 11;    
    public static final int CACHE = 1 << 12;      
    public static final int FOLDER_BROWSE = 1 << 13; 
    public static final int ACTIVITY_LIFE_CYCLE_LOGGING = 1<< 14;
    public static final int JS_INTERFACE = 1 << 15;
    public static final int EXTERNAL_URL = 1 << 16;
    public static final int COFIGURATION_AUTO_UPDATED = 1 << 17;
    public static final int DOCUMENT_REFRESH = 1 << 18;
    
    public static String toString(int features){
        // Both 0 and the all-bits value give "GENERAL".
        if(GENERAL == features || features == 0)
            return "GENERAL";   
        
        StringBuilder builder = new StringBuilder();        
        int shifter = 1;
        int count = featureNames.length;
        // Example: LOGIN|CACHE (256|4096). At i=8 the loop appends "LOGIN." and clears bit 256,
        // and at i=12 it appends "CACHE", leaving 0, so the result is "LOGIN.CACHE".
        for(int i=0; i < count; i++ ){
            if((features&shifter) != 0 ){
                features &= ~shifter;
                builder.append(featureNames[i]);
                // Stopping once no bits remain keeps a dot from trailing the last name. Bits above
                // index 18 have no name and are never appended.
                if(features == 0)
                    break;
                builder.append(".");
            }
            shifter <<=1;
        }
        return builder.toString();
    }
}
