/*
 * Marker shapes with integer codes 0 to 5; getMarkerType scans the constants for the one whose
 * code equals the argument and returns null when none matches.
 */
package com.ralrerix.android.ui.view.helper;

public enum EnumMarkerType
{
    NONE(0), PIN(1), SQUARE(2), DIAMOND(3), IMAGE(4), CIRCLE(5);

    private int mValue;

    private EnumMarkerType(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    static public EnumMarkerType getMarkerType(int val)
    {
        for (EnumMarkerType enumObj : EnumMarkerType.values())
        {
            if (enumObj.getValue() == val)
            {
                return enumObj;
            }
        }
        return null;
    }
}
