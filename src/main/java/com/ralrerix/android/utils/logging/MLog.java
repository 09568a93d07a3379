package com.ralrerix.android.utils.logging;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Simple logging facility, provide API similar to android {@link Log android.util.Log} class.
 * This class maintains two sets of logging levels, internal {@link Level Java logging levels} 
 * and external - {@link DBLogLevel}. 
 */
public class MLog {
    public static final String TAG = "MSTR Android";
    /**
     * Index of the caller's frame in the array getClassMethodInfo reads. It depends on the fixed
     * depth of getClassMethodInfo, the protected log and one public wrapper. Adding or removing a
     * layer reports the wrong frame.
     */
    private static final int stackTraceOffset = 5;
    /**
     * GENERAL has every bit set, so by default every feature passes the mask.
     */
    private static int featureSets = MLogFeature.GENERAL;
    /**
     * Until setLevel is called, only SEVERE records pass.
     */
    private static Level currentLevel = Level.SEVERE;
    private static Map<String, Logger> loggers = new HashMap<String, Logger>();
    /**
     * Must stay declared after loggers and currentLevel, because getLogger and init read them
     * during class initialization.
     */
    public static final Logger logger = getLogger(TAG);  
    
    /**
     * Log with level {@link Level#SEVERE Level.SEVERE.}
     * @param msg message
     */
    public static void e(String msg){
        log(Level.SEVERE, MLogFeature.GENERAL, null, msg, null);
    }
    
    /**
     * Log with level {@link Level#WARNING Level.Warning.}
     * @param msg message
     */
    public static void w(String msg){
        log(Level.WARNING, MLogFeature.GENERAL, null, msg, null);
    }
    
    /**
     * Log with level {@link Level#INFO Level.INFO.}
     * @param msg message
     */
    public static void i(String msg){
        log(Level.INFO, MLogFeature.GENERAL, null, msg, null);
    }
    
    /**
     * Log with level {@link Level#FINE Level.FINE}
     * @param msg message
     */
    public static void d(String msg){
        log(Level.FINE, MLogFeature.GENERAL, null, msg, null);
    }
    
    /**
     * Log with level {@link Level#SEVERE Level.SEVERE.}
     * @param tag logger name
     * @param msg message
     */
    public static void e(String tag, String msg){
        log(Level.SEVERE, MLogFeature.GENERAL, tag, msg, null);
    }
    
    /**
     * Log with level {@link Level#SEVERE Level.SEVERE.} 
     * @param features combination of {@link MLogFeature}s. See {@link MLog#setFeatureSets(int)}
     * @param tag logger name
     * @param msg message
     */
    public static void e(int features, String tag, String msg){
        log(Level.SEVERE, features, tag, msg, null);
    }
    
    /**
     * Log with level {@link Level#SEVERE Level.SEVERE.}
     * @param tag 
     * @param msg
     * @param e exception to log
     */
    public static void e(String tag, String msg, Throwable e){
        log(Level.SEVERE, MLogFeature.GENERAL, tag, msg, e);
    }
    
    /**
     * Log with level {@link Level#WARNING Level.WARNING.}
     * @param tag 
     * @param msg
     */
    public static void w(String tag, String msg){
        log(Level.WARNING, MLogFeature.GENERAL, tag, msg, null);
    }
    
    /**
     * Log with level {@link Level#WARNING Level.WARNING.}
     * @param features -- combination of {@link MLogFeature}s. See {@link MLog#setFeatureSets(int)}
     * @param tag logger name
     * @param msg message
     */
    public static void w(int features, String tag, String msg){
        log(Level.WARNING, features, tag, msg, null);
    }
    
    
    /**
     * Log with level {@link Level#WARNING Level.WARNING.}
     * @param tag 
     * @param msg
     * @param e -- {@link Throwable exception} to log
     */
    public static void w(String tag, String msg, Throwable e){
        log(Level.WARNING, MLogFeature.GENERAL, tag, msg, e);
    }
    
    /**
     * Log with level {@link Level#INFO Level.INFO.}
     * @param tag logger name
     * @param msg message
     */
    public static void i(String tag, String msg){
        log(Level.INFO, MLogFeature.GENERAL, tag, msg, null);
    }
    
    /**
     * Log with level {@link Level#INFO Level.INFO.}
     * @param features combination of {@link MLogFeature}s. See {@link MLog#setFeatureSets(int)}
     * @param tag logger name
     * @param msg message
     */
    public static void i(int features, String tag, String msg){
        log(Level.INFO, features, tag, msg, null);
    }
    
    /**
     * Log with level {@link Level#INFO Level.INFO.}
     * @param tag logger name
     * @param msg message     
     * @param e -- {@link Throwable exception} to log
     */
    public static void i(String tag, String msg, Throwable e){
        log(Level.INFO, MLogFeature.GENERAL, tag, msg, e);
    }
    
    /**
     * Log with level {@link Level#FINE Level.FINE.}
     * @param tag logger name 
     * @param msg message
     */
    public static void d(String tag, String msg){
        log(Level.FINE, MLogFeature.GENERAL, tag, msg, null);
    }
    
    
    /**
     * Log with level {@link Level#FINE Level.FINE.}
     * @param features -- combination of {@link MLogFeature}s. See {@link MLog#setFeatureSets(int)}
     * @param tag logger name
     * @param msg message
     */
    public static void d(int features, String tag, String msg){
        log(Level.FINE, features, tag, msg, null);
    }
    
    /**
     * Log with level {@link Level#FINE Level.FINE.}
     * @param tag 
     * @param msg
     * @param e - {@link Throwable exception} to log
     */
    public static void d(String tag, String msg, Throwable e){
        log(Level.FINE, MLogFeature.GENERAL, tag, msg, e);
    }
    
    /**
     * Sets the combination of {@link MLogFeature}s whose messages are logged.
     * @param features 
     */
    public static void setFeatureSets(int features){
        featureSets =  features;        
    }
    
    /**
     * @param level logging level
     * @param features 
     * @param tag     logger name
     * @param msg 
     * @param t -- {@link Throwable exception} to log     
     */
    protected static void log(Level level, int features, String tag, String msg, Throwable t){
        // The level is checked before the stack walk, so suppressed calls skip its cost.
        if ( level.intValue() < currentLevel.intValue()) 
           return; 
        StackTraceElement line = null;
        line = getClassMethodInfo();  
        log(level, features, tag, msg, t, line);
    }

    /**
     * line must be non-null because it is dereferenced below. This overload does no currentLevel
     * check of its own and relies on the logger's level.
     */
    public static void log(Level level, int features, String tag, String msg, Throwable t, StackTraceElement line){
        if(tag == null){
            // A null tag becomes the feature names, for example LOGIN|CACHE gives "LOGIN.CACHE".
            tag = MLogFeature.toString(features);
        }
            
        // The record is dropped unless it shares a bit with the enabled set. Features 0 never
        // logs.
        if((featureSets & features) != 0){            
            LogRecord record = new LogRecord(level, msg);            
            record.setLoggerName(tag);
            record.setSourceClassName(line.getClassName());
            record.setSourceMethodName( line.getMethodName());
            record.setThrown(t);
            // The caller's frame rides as the first parameter, so LogCatHandler can prefix the
            // file and line.
            record.setParameters(new Object[] {line});
            // Every record goes through the shared TAG logger; the tag only becomes the record's
            // logger name.
            logger.log(record);
        }          
    }
    
    /**
     * Inquire if logging at the given level is enabled.
     * @param tag - a tag for the log message
     * @param level - level according to {@link android.util.Log Log} constrants  
     * @return true if the given log message will be logged
     */
    public static boolean isLoggable(String tag, int level){
        return Log.isLoggable(tag, level);
    }
    
    /**
     * Obtain the logger by its name. If no such logger exists, it will be created.
     * @param loggerName name of the logger
     * @return specified logger
     */
    public static Logger logger(String loggerName){
        if(TAG.equals(loggerName))
            return logger;
        return getLogger(loggerName);
    }
    
    /**
     * Synchronized because it guards the loggers map. Each name is created and given handlers
     * once.
     */
    private synchronized static Logger getLogger(String loggerName){
        Logger l = loggers.get(loggerName);
        if(l == null){
            l = Logger.getLogger(loggerName);
            init(l);
            loggers.put(loggerName, l);
        } 
        return l;
    }
    
    public static void init(Logger logger){
        // Without this, records would also reach the parent logger's handlers and appear twice.
        logger.setUseParentHandlers(false);
        Log.i(TAG, "MLog init logger: " + logger.getName());
        // Each handler is added in its own try, so a failure creating one still leaves the other
        // attached.
        try {
            LogCatHandler handler = new LogCatHandler();
            logger.addHandler(handler);
            Log.i(TAG, "MLog " + logger.getName() + " " + handler.getClass().getName() + " enabled");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }   
        try {
            DBLogHandler handler = new DBLogHandler();
            logger.addHandler(handler);
            Log.i(TAG, "MLog " + logger.getName() + " " + handler.getClass().getName() + " enabled");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }      
        // New loggers start at the current level; setLevel updates those already in the map.
        logger.setLevel(currentLevel);        
    }    
    /**
     * Converts external logging level and sets it for the all loggers.
     * @param lvl level.
     */
    public static void setLevel(DBLogLevel lvl){
        Level newLevel = DBLogHandler.convert(lvl);
        // Only a change of level touches the loggers.
        if(!currentLevel.equals(newLevel)){  
            currentLevel = newLevel;
            Iterator<Logger> i = loggers.values().iterator();
            while (i.hasNext()) 
               i.next().setLevel(currentLevel);
        }             
    }
    
    /**
     * Sets level by external value. See {@link DBLogLevel#getLevel(int)}.
     * @param level - external level.
     */
    public static void setLevel(int level){
        setLevel(DBLogLevel.getLevel(level));
    }

    /**
     * Get current/active level/
     * @return active level 
     */
    public static DBLogLevel getLevel(){
        // Reads the TAG logger, which init and setLevel keep at currentLevel.
        return DBLogHandler.convert( logger.getLevel() );
    }

    // Frame of the code that called the public logging API
    private static StackTraceElement getClassMethodInfo() {
        StackTraceElement[] stackTraceElements = java.lang.Thread.currentThread().getStackTrace();  
        StackTraceElement e = stackTraceElements[stackTraceOffset];
        return e;        
    }
}
