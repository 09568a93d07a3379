/*
 * Defines the fixed set of log levels. Each one carries a numeric value that is stored in the
 * database and a string resource used for display. Values rise with severity from ALL at 0 to OFF
 * at 16.
 */
package com.ralrerix.android.utils.logging;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

public class DBLogLevel {
    public static final DBLogLevel ALL = new DBLogLevel(0, R.string.ALL);
    public static final DBLogLevel INFO = new DBLogLevel(10,R.string.MESSAGES);
    public static final DBLogLevel WARN = new DBLogLevel(12, R.string.WARNINGS);
    public static final DBLogLevel ERROR = new DBLogLevel(14, R.string.ERRORS);
    public static final DBLogLevel OFF = new DBLogLevel(16, R.string.OFF);

    private final int value;
    private int textResId;
    private DBLogLevel(int v) {
        this.value = v;
    }

    private DBLogLevel(int value, int resId) {
        this.value = value;
        this.textResId = resId;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Looks up the display text through the application instance at call time.
     */
    @Override
    public String toString(){
        return MstrApplication.getInstance().getString(textResId);
    }

    /**
     * Maps a stored value back to its constant. Any other value, such as 11, gives WARN.
     */
    public static DBLogLevel getLevel(int value) {
        return value == OFF.value ? OFF
                :(value == ERROR.value ? ERROR
                : (value == WARN.value ? WARN
                : (value == INFO.value ? INFO
                : (value == ALL.value ? ALL
                : WARN))));
    }
}
