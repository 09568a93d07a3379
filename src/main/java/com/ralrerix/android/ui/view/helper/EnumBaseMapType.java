/*
 * Base map kinds with fixed integer codes; getBaseMapType scans all constants to map a code back
 * to its constant and returns null for unknown codes such as 4.
 */
package com.ralrerix.android.ui.view.helper;

public enum EnumBaseMapType
{
    NONE(0), ESRI(1), GOOGLE(2), CUSTOM(3);
    
    private int mValue;
    
    private EnumBaseMapType(int value)
    {
        mValue = value;
    }
    
    public int getValue()
    {
        return mValue;
    }
    
    static public EnumBaseMapType getBaseMapType(int val)
    {
        for(EnumBaseMapType enumObj: EnumBaseMapType.values())
        {
            if(enumObj.getValue() == val)
            {
                return enumObj;
            }
        }
        return null;
    }
}
