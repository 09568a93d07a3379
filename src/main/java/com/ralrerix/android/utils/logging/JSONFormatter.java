/*
 * Turns each java.util.logging record into an indented JSON object holding the level, a timestamp,
 * the message, the source class and method when known, any parameters keyed by position, and the
 * thrown exception's stack trace as text. One static date format serves every call, so its use is
 * locked. If the JSON library throws, the error goes to logcat under MLog.TAG and the fields added
 * so far come back in compact form.
 */
package com.ralrerix.android.utils.logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Very simple JSON format implementation.
 */
public class JSONFormatter extends Formatter {

    /**
     * Millisecond-precision pattern in the default time zone; SimpleDateFormat keeps mutable
     * state, so all callers lock on this instance.
     */
    private final static DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
    
    /* (non-Javadoc)
     * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
     */
    @Override
    public String format(LogRecord r) {
        JSONObject json = new JSONObject();
        try {
            String ts;
            synchronized (df) {
                ts = df.format(new Date(r.getMillis()));
            }
            json.put("lvl", r.getLevel().toString())
                .put("ts", ts)
                .put("msg", r.getMessage());
            if(r.getSourceClassName() != null)
                json.put("c", r.getSourceClassName());
            if(r.getSourceMethodName() != null)
                json.put("m", r.getSourceMethodName());
            if(r.getParameters() != null){
                Object[] paramas = r.getParameters();                
                if(paramas.length > 0){
                    JSONObject parameters = new JSONObject();
                    // Keys are the array indices as strings, so two parameters become keys "0" and
                    // "1".
                    for(int i=0;i<paramas.length;i++)
                        parameters.put(String.valueOf(i), paramas[i]);                        
                    json.put("params", parameters);
                }
            }
            if(r.getThrown() != null) {
                StringWriter error = new StringWriter();
                PrintWriter err = new PrintWriter(error);
                r.getThrown().printStackTrace(err);
                json.put("e", error.toString());
            }
            // An indent of 1 puts each nested key on its own line, one space deeper per level.
            return json.toString(1);
        } catch (JSONException e) {
            Log.e(MLog.TAG, e.getMessage(), e);
            // Returns the partial object built before the failure.
            return json.toString();
        }        
    }

}
