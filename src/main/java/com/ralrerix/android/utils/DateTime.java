/*
 * Reads wall-clock milliseconds since the epoch; elapsedTime subtracts a start value that must
 * come from now().
 */
package com.ralrerix.android.utils;

import java.util.Date;

public class DateTime {
    
    
    // return the number of milliseconds
    public static long now()
    {
        Date d = new Date();
        return d.getTime();
    }
    
    public static long elapsedTime(long aStartTime)
    {
        long elapsedTime = DateTime.now() - aStartTime;
        return elapsedTime;
    }
}
