/*
 * Turns exceptions into error text. One method builds a JSON result string holding a message, an
 * optional code, an offline flag and a device-certificate flag; the other extracts a plain
 * message. Both recognise messages that already carry a JSON object or an XML error element, and
 * the nested SAX handler reads the msg and code attributes from the latter. Network exceptions are
 * mapped to localized strings when a Context is supplied.
 */
package com.ralrerix.android.utils;

import android.content.Context;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.utils.logging.MLog;
import com.ralrerix.android.websdk.R;

import java.io.StringReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorHelper {
    /**
     * Builds a string such as {"message":"…","isOffline":true}. ex must be non-null, because it is
     * dereferenced in every branch and again in the catch. A message that is itself a JSON object
     * is returned unchanged, without the isOffline key.
     */
    public static String buildResultsFromException(String tag, Throwable ex, Context context) {
        JSONObject results = new JSONObject();
        boolean isOffline = false;

        try {
            String msg = null;
            // Out-of-memory errors get localized text only when a Context is given; without one
            // they fall to the generic branch.
            if (context != null && ex instanceof OutOfMemoryError) {
                msg = context.getString(R.string.err_ex_out_of_memory);
            } else if (ex instanceof SocketTimeoutException) {
                if (context != null) {
                    msg = context.getString(R.string.err_ex_socket_timeout);
                } else {
                    msg = ex.getMessage();
                }
                // Timeouts, like the socket and host errors below, mark the result as offline.
                isOffline = true;
            } else if (ex instanceof SocketException || ex instanceof UnknownHostException) {
                if (context != null) {
                    // If the offline flag is ON, simply report so
                    if (MstrApplication.getInstance().getConfigObject().getGeneralSettingsObj().isOfflineMode()) {
                        msg = context.getString(R.string.APPLICATION_OFFLINE_ERROR);
                    } else //Otherwise, report both the the generic and actual error messages
                    {
                        // The raw exception text is kept in parentheses after the localized
                        // prefix.
                        msg = context.getString(R.string.err_ex_socket_exception) + " (" + ex.getMessage() + ")";
                    }
                } else {
                    msg = ex.getMessage();
                }
                isOffline = true;
            } else if (ex instanceof ConnectException) {
                msg = ex.getMessage();
                isOffline = true;
            } else if (ex instanceof BindException) {
                msg = ex.getMessage();
                isOffline = true;
            } else // Catch most and bulk of the remaining exceptions
            {
                msg = ex.getMessage();
            }

            if (msg == null) {
                // With no message, the class name and toString text are used, so this path still
                // puts a message key.
                results.put("message", ex.getClass().getName() + ": " + ex.toString());
            } else {
                msg = msg.trim();
                if (msg.startsWith("{") && msg.endsWith("}")) {
      		 	    /*
                     * We might be able to get better info back if we parse the
      			 	 * msg string
      			 	 */
                    return msg;
                } else if (msg.startsWith("<error")) {
      		 		/* we might be able to parse the msg for more info */
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // Parse failures here throw into the catch below, which returns whatever keys
                    // were put so far, possibly just {}.
                    SAXParser saxParser = factory.newSAXParser();
                    ErrorStringHandler handler = new ErrorStringHandler();
                    InputSource is = new InputSource(new StringReader(msg));
                    saxParser.parse(is, handler);
                    results.put("message", handler.msg);
                    // code stays 0 when the element has no numeric code attribute.
                    results.put("code", handler.code);
                } else {
                    // Only this exact library text is replaced with the localized host-name
                    // message.
                    if (context != null && ex instanceof IllegalArgumentException && msg.equals("Host name may not be null")) {
                        msg = context.getString(R.string.err_ex_null_host_name);
                    }
                    results.put("message", msg);
                    if (SecureClientHelper.getInstance().requireDeviceCertificate(ex)) {
                        // Added only when SecureClientHelper reports that the exception calls for
                        // a device certificate.
                        results.put("requireDeviceCertificate", true);
                    }
                }
            }
            results.put("isOffline", isOffline);
        } catch (Exception e) {
            // Failures while building, such as XML parse errors, are logged under the caller's
            // tag, and the partial result is still returned.
            MLog.e(tag, ex.getMessage(), ex);
        }

        return results.toString();
    }

    /**
     * Returns a short message from the exception's localized text: the message value of a JSON
     * object, the code and msg of an XML error element, or the trimmed text. A null exception or
     * null text gives an empty string.
     */
    public static String extractMessage(Throwable ex) {
        if (ex != null) {
            String msg = ex.getLocalizedMessage();
            if (msg != null) {
                msg = msg.trim();
                if (msg.startsWith("{") && msg.endsWith("}")) {
      		 	    /* msg is potentially a JSON obj */
                    JSONTokener tok = new JSONTokener(msg);
                    // Reads top-level values in turn and returns the first message key found. JSON
                    // errors are swallowed, and the trimmed text is the fallback.
                    while (tok.more()) {
                        try {
                            JSONObject j = (JSONObject) tok.nextValue();
                            JSONArray names = j.names();
                            for (int i = 0; names != null && i < names.length(); i++) {
                                try {
                                    String key = names.getString(i);
                                    if ("message".equals(key)) {
                                        return j.getString(key);
                                    }
                                } catch (JSONException jex) { }
                            }
                        } catch (JSONException jex) { }
                    }
                    return msg;
                } else if (msg.startsWith("<error")) {
      		 		/* we might be able to parse the msg for more info */
                    try {
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        SAXParser saxParser = factory.newSAXParser();
                        ErrorStringHandler handler = new ErrorStringHandler();
                        InputSource is = new InputSource(new StringReader(msg));
                        saxParser.parse(is, handler);
                        // For <error code="42" msg="x"/> this returns "42 x". A missing code
                        // prints 0 and a missing msg prints null.
                        return handler.code + " " + handler.msg;
                    } catch (Exception saxe) {
                        // ignore, just go back to the msg
                        return msg;
                    }
                } else {
                    return msg;
                }
            }
        }

        return "";
    }

    /**
     * SAX handler that parse fills in; its package-private fields are read directly afterwards.
     */
    static class ErrorStringHandler extends DefaultHandler {
        int code;
        String msg;

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities are never loaded
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Matches on the qualified name. If several error elements appear, the last one's msg
            // wins, and a non-numeric code leaves the earlier value.
            if ("error".equals(qName)) {
                msg = attributes.getValue("msg");
                String code_value = attributes.getValue("code");
                if (code_value != null) {
                    try {
                        code = Integer.parseInt(code_value);
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                }
            }
        }
    }
}
