/*
 * Bridges a native controller and the Android platform. The native methods hand cache, request and
 * configuration work to native code, whose handle is kept in CDSSController. The Java methods give
 * that side HTTP sending, main-thread response delivery, text measurement, locale data, progress
 * reporting and image upload. Outgoing requests and returned responses both go through the
 * transporter, so setTransporter must be called before sendRequest, sendStreamingRequest,
 * returnResponse, setPreloadProgress, isNetworkConnect or uploadImage. Work that must reach the
 * main thread is posted through the shared handler.
 */
package com.ralrerix.android;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.ProcessUtils;
import com.ralrerix.android.utils.logging.MLog;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class CControllerProxy {
    private static final String CLASS_NAME = "CControllerProxy";
    // Handle of the native controller, used from native code.
    private long CDSSController;
    /**
     * Bound to the main looper, so the Runnables posted by returnResponse and uploadImage run on
     * the UI thread whichever thread posts them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until setTransporter runs; every transporter-based method dereferences it without a
     * check.
     */
    private HttpBinaryRequestTransport transporter;

    public native boolean cancelRequest(String requestId);

    public native void changeConfig(String config);

    public native String checkLinkTargetsCache(String url, int type, boolean flag);

    public native String checkWebDavCache(String url, String key);

    public native void clearCaches();

    public native boolean clearWebDavCache();

    public native void destroy();

    public native boolean doneViewingContentForURL(String url);

    public native String getCacheInfoList(String projectId);

    public native long getCachedTime(String url, String projectId, int type, boolean firstFlag, boolean secondFlag);

    public native String getSubscriptionListJSON();

    public native String getWebDavCachedContent(String url);

    public native boolean isCacheItemNewWithURL(String url, String projectId);

    public native boolean isCached(String url, String projectId, int type, boolean firstFlag, boolean secondFlag);

    public native void processData(byte[] data, int length, boolean finished, String callbackUri, String progressUri);

    public native void processRequest(String id, String url, String reqId, String callbackUri, String progressUri);

    public native void processRequest(String id, String url, String reqId, String callbackUri, String progressUri, Object extra);

    public native void processStreamData(InputStream stream, int length, boolean finished, String callbackUri, String progressUri);

    public native void removeLiveCache(String url, String projectId);

    public native void removeProjectCaches(String projectId);

    public native void setClearOnClose(boolean clearOnClose);

    public native void setMaxGridColumns(int maxColumns);

    public native boolean setNewRibbonTimeForCacheWithURL(String url);

    public native void setRequirePasscode(boolean requirePasscode);

    public native boolean setVisitedForCacheItemWithURL(String url);

    public void setTransporter(HttpBinaryRequestTransport transporter) {
        this.transporter = transporter;
    }

    /**
     * contentType and sendDataStr are passed to the transporter in the opposite order from this
     * method's parameters.
     */
    public void sendRequest(final String requestID, final String sendDataStr, final String contentType, final String dataURL, final String progressURL) {
        this.transporter.sendRequest(requestID, contentType, sendDataStr, dataURL, progressURL);
    }

    public void sendStreamingRequest(final String requestID, final String sendDataStr, final String contentType, final String dataURL, final String progressURL) {
        this.transporter.sendStreamingRequest(requestID, contentType, sendDataStr, dataURL, progressURL);
    }

    /**
     * Doubling the char count approximates the UTF-16 byte size before comparing it with
     * MAX_RES_SIZE. An oversized response is replaced by an error result, which is loaded
     * synchronously on the calling thread. An accepted response is instead posted to the main
     * thread.
     */
    public void returnResponse(String receivedData, boolean success, String dataURL, String progressURL) {
        if (receivedData.length() * 2 > SynchronousHttpRequest.MAX_RES_SIZE) {
            StringBuilder errorBuilder = new StringBuilder(HttpBinaryRequestTransport.buildResultsFromErrorMessage("The requested document is too large to be rendered."));
            this.transporter.loadResponse(errorBuilder, false, dataURL, progressURL);
        } else {
            // The extra 1024 chars of capacity leave room to grow the builder after the copy
            // without reallocating at once.
            int capacity = receivedData.length() + 1024;
            final StringBuilder lBuilder = new StringBuilder(capacity);
            lBuilder.append(receivedData);
            // The values are copied into final locals so the anonymous Runnable can capture them.
            final boolean lSuccess = success;
            final String lCallback = dataURL;
            final String lRegId = progressURL;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CControllerProxy.this.transporter.loadResponse(lBuilder, lSuccess, lCallback, lRegId);
                }
            });
        }
    }

    /**
     * The low two bits of iFontStyle select the Typeface style (0 normal, 1 bold, 2 italic, 3 bold
     * italic). Bit 4 adds underline and bit 8 adds strike-through. For example, style 5 gives a
     * bold, underlined face. The family is always sans serif, and iFontSize is used directly as
     * the paint text size.
     */
    public int measureText(String iText, String iFontName, int iFontSize, int iFontStyle) {
        Paint lPaint = new Paint();
        Typeface font = Typeface.create(Typeface.SANS_SERIF, iFontStyle & 3);
        lPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        lPaint.setTextAlign(Paint.Align.LEFT);
        if ((iFontStyle & 12) != 0) {
            if ((iFontStyle & 4) != 0) {
                lPaint.setUnderlineText(true);
            }
            if ((iFontStyle & 8) != 0) {
                lPaint.setStrikeThruText(true);
            }
        }
        lPaint.setTypeface(font);
        lPaint.setTextSize(iFontSize);
        if (iText == null) {
            return 0;
        }
        // For text with visible glyphs, the width is the horizontal extent of the inked bounds,
        // not the advance width.
        if (iText.trim().length() != 0) {
            Rect lBounds = new Rect();
            lPaint.getTextBounds(iText, 0, iText.length(), lBounds);
            return lBounds.right - lBounds.left;
        }
        // Whitespace-only text has empty bounds, so sum the glyph advances instead
        int lResult = 0;
        float[] widths = new float[iText.length()];
        lPaint.getTextWidths(iText, widths);
        for (int i = 0; widths != null && i < widths.length; i++) {
            // The running sum is truncated on each step. For example, widths 2.6 and 2.6 give
            // (int)2.6 = 2, then (int)4.6 = 4, not 5.
            lResult = (int) (lResult + widths[i]);
        }
        return lResult;
    }

    /**
     * An invalid pattern, or any other exception, falls back to a DecimalFormat with the default
     * locale's default pattern, so callers never get null.
     */
    public DecimalFormat createDecimalFormat(String iPattern) {
        try {
            return new DecimalFormat(iPattern, new DecimalFormatSymbols(FormatUtils.getCurrentLocale()));
        } catch (Exception e) {
            return new DecimalFormat();
        }
    }

    public String getLanguageCode() {
        return FormatUtils.getCurrentLocale().getLanguage();
    }

    public String getCountryCode() {
        return FormatUtils.getCurrentLocale().getCountry();
    }

    /**
     * Returns the number mapped to the current language, with Traditional Chinese in Taiwan
     * handled as its own key. For example, zh with TW gives 1028, zh with CN gives 2052, and an
     * unlisted language such as nl gives 0.
     */
    public int getLocaleID() {
        Locale lCurrentLocale = FormatUtils.getCurrentLocale();
        String lLanguageCode = lCurrentLocale.getLanguage();
        if (lLanguageCode.equalsIgnoreCase("zh") && lCurrentLocale.getCountry().equalsIgnoreCase("TW")) {
            lLanguageCode = "zh_TW";
        }
        // The map is created empty on each call, so the size check always passes and the table is
        // rebuilt every time.
        Map<String, Integer> lLocaleMap = new HashMap<>();
        if (lLocaleMap.size() == 0) {
            String[] lLocaleLanguageCodeSet = {"da", "de", "en", "es", "fr", "it", "ja", "ko", "pt", "sv", "zh", "zh_TW"};
            Integer[] lLocaleIdSet = {1030, 1031, 1033, 3082, 1036, 1040, 1041, 1042, 1046, 1053, 2052, 1028};
            int lSize = lLocaleIdSet.length;
            for (int i = 0; i < lSize; i++) {
                lLocaleMap.put(lLocaleLanguageCodeSet[i], lLocaleIdSet[i]);
            }
        }
        Integer lLocaleID = lLocaleMap.get(lLanguageCode);
        if (lLocaleID == null) {
            return 0;
        }
        return lLocaleID.intValue();
    }

    /**
     * Uses the default locale's symbols, where element 0 is the AM string and element 1 the PM
     * string.
     */
    public String getAmOrPmSymbol(boolean iIsAm) {
        DateFormatSymbols lDateFormatSymbols = new DateFormatSymbols();
        String[] lAmPm = lDateFormatSymbols.getAmPmStrings();
        return iIsAm ? lAmPm[0] : lAmPm[1];
    }

    /**
     * The weekday arrays from DateFormatSymbols are 1-based, with element 0 empty. Adding 1 makes
     * iIndex 0-based: 0 gives Sunday, 6 gives Saturday, and 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getWeekdaySymbol(int iIndex, boolean iIsShort) {
        DateFormatSymbols lDateFormatSymbols = new DateFormatSymbols();
        String[] lWeekdays = iIsShort ? lDateFormatSymbols.getShortWeekdays() : lDateFormatSymbols.getWeekdays();
        return lWeekdays[iIndex + 1];
    }

    /**
     * The month arrays are 0-based, so 0 gives January. They hold 13 entries, and index 12 returns
     * an empty string.
     */
    public String getMonthSymbol(int iIndex, boolean iIsShort) {
        DateFormatSymbols lDateFormatSymbols = new DateFormatSymbols();
        String[] lMonths = iIsShort ? lDateFormatSymbols.getShortMonths() : lDateFormatSymbols.getMonths();
        return lMonths[iIndex];
    }

    public String getDecimalSymbol(String istrLocale) {
        DecimalFormatSymbols localeSymbols;
        String lLanguageCode;
        String lCountryCode;
        // "zh_TW" splits into language "zh" and country "TW". Without an underscore,
        // the whole string is taken as the language.
        int lPos = istrLocale.indexOf('_');
        if (lPos != -1) {
            lLanguageCode = istrLocale.substring(0, lPos);
            lCountryCode = istrLocale.substring(lPos + 1);
            // Only the first underscore splits the string, so "en_US_POSIX" becomes language "en"
            // with country "US_POSIX".
            localeSymbols = new DecimalFormatSymbols(new Locale(lLanguageCode, lCountryCode));
        } else {
            localeSymbols = new DecimalFormatSymbols(new Locale(istrLocale));
        }
        // Concatenating with the empty string turns the separator char into a one-character
        // String.
        return "" + localeSymbols.getDecimalSeparator();
    }

    /**
     * Lowers the priority of the thread that calls this, not of the whole process.
     */
    public void downgradeThreadPriority() {
        ProcessUtils.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }

    public void setCurrentLoadingIndicatorRequest(String requestID) {
    }

    /**
     * Passes the percentage, with the application object from the transporter, to the reconciler
     * service's notification.
     */
    public void setPreloadProgress(int currentFilePercentage) {
        ReconcilerService.updateNotificationProgress(this.transporter.getMyApp(), currentFilePercentage);
    }

    public boolean isNetworkConnect() {
        return this.transporter.getMyApp().isAppOnline();
    }

    /**
     * Blocks on task.get() until the upload finishes, so it must not be called on the main thread.
     * The posted Runnable that starts the task would then never run, and the wait would never end.
     * The task is started from the main thread, where AsyncTask expects execute calls.
     */
    public String uploadImage(String iFileName, String iServerUrl, String iSessionState) {
        String lFileUrl = null;
        File lImageFile = new File(iFileName);
        if (lImageFile != null && lImageFile.exists()) {
            final HttpReq req = new HttpReq("", iServerUrl, "", "", "");
            req.addParam("sessionState", iSessionState);
            req.addParam("taskId", "uploadImageFile");
            req.addParam("fileName", lImageFile.getName());
            req.addParam("taskEnv", "xhr");
            req.addParam("taskContentType", "json");
            // The xts parameter carries the current time in milliseconds.
            req.addParam("xts", String.valueOf(new Date().getTime()));
            req.addFile(lImageFile.getName(), lImageFile);
            final UploadToServerTask task = new UploadToServerTask();
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
                }
            });
            try {
                String imagePathOnServer = task.get();
                if (imagePathOnServer != null) {
                    // The server path is made relative with a "../" prefix, so "img/a.png" becomes
                    // "../img/a.png".
                    lFileUrl = "../" + imagePathOnServer;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e2) {
                e2.printStackTrace();
            }
        }
        // Null when the file does not exist, the upload fails or the wait for the task is
        // interrupted or fails.
        return lFileUrl;
    }

    /**
     * Runs one SynchronousHttpRequest on a pool thread. The response is parsed as JSON only when
     * the request succeeded. A failed request, unparsable JSON or a missing "file" key all return
     * null.
     */
    private class UploadToServerTask extends AsyncTask<HttpReq, Void, String> {
        @Override
        protected String doInBackground(HttpReq... args) {
            String lFile = null;
            SynchronousHttpRequest request = new SynchronousHttpRequest(args[0], CControllerProxy.this.transporter.getMyApp());
            String resultString = request.execute();
            try {
                if (request.success()) {
                    JSONObject json = new JSONObject(resultString);
                    lFile = json.getString("file");
                }
            } catch (JSONException e) {
            }
            return lFile;
        }
    }

    /**
     * Logs the throwable at error level under this class's tag. Nothing is rethrown, so the caller
     * continues after logging.
     */
    static void handleJNICrash(Throwable throwable) {
        MLog.e(CLASS_NAME, "Throw a JNI Exception", throwable);
    }

    /**
     * Delegates entirely to Utils.hasImageInPackage and needs no instance or transporter.
     */
    public static boolean hasImageInPackage(String iconPath) {
        return Utils.hasImageInPackage(iconPath);
    }
}
