/*
 * Offers static logging calls backed by one shared DBLogAdapter. init must run first, because
 * query, clear and reportError use the adapter directly. The i, w and e methods and the LogRecord
 * form each build a DBLogItem and insert it on an AsyncTask. reportError writes on the calling
 * thread instead.
 */
package com.ralrerix.android.utils.logging;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;
import java.util.logging.LogRecord;

public final class DBLogger {
    private static DBLogAdapter logDB;

    /**
     * Synchronized so concurrent calls create one adapter. It keeps the application context rather
     * than the caller's, and later calls do nothing.
     */
    public static synchronized void init(Context ctx){
        if(logDB == null){
            logDB = new DBLogAdapter(ctx.getApplicationContext());
            logDB.init(null, "");
        }
    }

    public static List<DBLogItem> query(int size){
        return logDB.query(size);
    }

    /**
     * The class and method are stored empty and the null Throwable becomes an empty stack. A null
     * message throws on toString.
     */
    private static void log(DBLogLevel level, String tag, Object message){
        DBLogItem logItem = new DBLogItem(level, tag, message.toString(), System.currentTimeMillis(), "", "", null);
        new InsertLogTask().execute(logItem);
    }

    /**
     * Keeps the record's own time, source and thrown exception rather than the time of this call.
     */
    public static void log(LogRecord record, String message){
        DBLogItem logItem = new DBLogItem(DBLogHandler.convert(record.getLevel()), record.getLoggerName(), message,
                                                      record.getMillis(), record.getSourceClassName(),
                                                      record.getSourceMethodName(), record.getThrown());
        new InsertLogTask().execute(logItem);
    }

    public static void i(String tag, Object message){
        log(DBLogLevel.INFO, tag, message);
    }

    public static void w(String tag, Object message){
        log(DBLogLevel.WARN, tag, message);
    }
    
    public static void e(String tag, Object message){
        log(DBLogLevel.ERROR, tag, message);
    }
    
    /**
     * Blocks until the row is written and pruned.
     */
    public static void reportError(String tag, Object message){
        // Synchronously log ERROR.
        logDB.insert(DBLogLevel.ERROR.getValue(), System.currentTimeMillis(), message.toString(), tag);
    }

    public static void clear(){
        logDB.clear();
    }

    /**
     * Skips the inserts when init has not run. Between items it stops early if the task was
     * cancelled.
     */
    private static class InsertLogTask extends AsyncTask<DBLogItem, Void, Void> {

        @Override
        protected Void doInBackground(DBLogItem... items) {
            if(logDB != null){
                for(int i = 0; i < items.length; i++){
                    DBLogItem item = items[i];
                    logDB.insert(item.getLevel().getValue(), item.getTime(), item.getMessage(), item.getTag(), item.getClassName(),
                            item.getMethodName(), item.getThrown());

                    if(isCancelled()){
                        return null;
                    }
                }
            }

            return null;
        }

    }
}
