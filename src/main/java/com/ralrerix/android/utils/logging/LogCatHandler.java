/*
 * Forwards log records to Android logcat, using the logger name as the tag. The text is the
 * formatter's output if one is set, otherwise the raw message. A file:line prefix is added when
 * the first parameter is a StackTraceElement, as MLog attaches. A thrown exception's stack trace
 * is appended after a newline.
 */
package com.ralrerix.android.utils.logging;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogCatHandler extends Handler {

    public LogCatHandler(){
        super();
        // Accepts every level, so filtering is left to the logger's own level.
        setLevel(Level.ALL);
    }
    
    /* (non-Javadoc)
     * @see java.util.logging.Handler#close()
     */
    @Override
    public void close() {
    }

    /* (non-Javadoc)
     * @see java.util.logging.Handler#flush()
     */
    @Override
    public void flush() {
    }

    /* (non-Javadoc)
     * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
     */
    @Override
    public void publish(LogRecord record) {
        if ( !isLoggable(record) ) 
            return;         
        
        String msg = null;
        if( getFormatter() != null)
            msg = getFormatter().format(record);
        else
            msg = record.getMessage();
        
        Object[] params = record.getParameters();
        if(params != null && params.length > 0 && params[0] instanceof StackTraceElement){
            StackTraceElement line = (StackTraceElement)params[0];
            msg = "(" + line.getFileName() + ":" + line.getLineNumber() + "): " + msg;
        }
       
        Throwable tr = record.getThrown();
        if(tr != null){
            msg += "\n" + Log.getStackTraceString(tr);
        }
        
        // Levels are compared by reference, so only the standard constants match. CONFIG, FINER,
        // FINEST and any custom level write nothing.
        if(Level.SEVERE== record.getLevel())
            Log.e(record.getLoggerName(), msg);
        else if(Level.WARNING == record.getLevel())
            Log.w(record.getLoggerName(), msg);
        else if(Level.INFO == record.getLevel())
            Log.i(record.getLoggerName(), msg);
        else if(Level.FINE == record.getLevel())
            Log.d(record.getLoggerName(), msg);
    }
    
}
