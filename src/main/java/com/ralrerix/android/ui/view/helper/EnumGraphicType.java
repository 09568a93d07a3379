/*
 * Graphic kinds with integer codes 0 to 5; getGraphicType scans all constants for a matching code,
 * so an input such as 7 returns null instead of throwing.
 */
package com.ralrerix.android.ui.view.helper;

public enum EnumGraphicType
{
    NONE(0), MARKER(1), BUBBLE(2), AREA(3), DENSITY(4), PATH(5);

    private int mValue;

    private EnumGraphicType(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    static public EnumGraphicType getGraphicType(int val)
    {
        for (EnumGraphicType enumObj : EnumGraphicType.values())
        {
            if (enumObj.getValue() == val)
            {
                return enumObj;
            }
        }
        return null;
    }
}
