/*
 * Holds one log entry, built either from a logging call or read back row by row from the database
 * by DBLogAdapter.query. A Throwable is turned into stack-trace text when the entry is built, so
 * only strings are stored.
 */
package com.ralrerix.android.utils.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public class DBLogItem {
    private DBLogLevel level;
    private String tag;
    private long time;
    private String className;
    private String methodName;
    private String message;
    /**
     * Stack-trace text, "" when there was no Throwable.
     */
    private String e;

    public DBLogItem(){}

    public DBLogItem(DBLogLevel level, String tag, String message, long time, String className, String methodName, Throwable e) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.time = time;
        this.className = className;
        this.methodName = methodName;
        this.e = getStackTrace(e);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public DBLogLevel getLevel() {
        return level;
    }

    public void setLevel(DBLogLevel level) {
        this.level = level;
    }

    /**
     * Maps a stored number to a level; unknown numbers become WARN.
     */
    public void setLevel(int lvl){
        this.level = DBLogLevel.getLevel(lvl);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getThrown() {
        return e;
    }

    public void setThrown(String e) {
        this.e = e;
    }

    /**
     * Produces "[date time] [tag] [LEVEL]", then a new line with "[Class#method]". A non-empty
     * stack follows on its own bracketed lines, and the message comes last. Without a stack, the
     * message follows "]" on the same line. level must be set, and its text comes from the running
     * application.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(DateFormat.getDateTimeInstance().format(new Date(time))).append("]");
        sb.append(' ');
        sb.append('[').append(getTag()).append(']');
        sb.append(' ');
        sb.append('[').append(level.toString()).append(']');
        sb.append('\n');
        sb.append('[').append(getClassName()).append('#').append(getMethodName()).append(']');

        if(getThrown() != null && !getThrown().isEmpty()){
            sb.append('\n');
            sb.append('[').append(getThrown()).append(']');
            sb.append('\n');
        }

        sb.append(message);

        return sb.toString();
    }

    /**
     * A null Throwable gives "", matching what the database stores for a missing stack.
     */
    public static String getStackTrace(Throwable e){
        if(e != null){
            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter(sw);
            e.printStackTrace(out);
            return sw.toString();
        }
        return "";
    }

}
