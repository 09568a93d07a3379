/*
 * Decides, after a synchronous HTTP response, whether an extra sign-in step is needed, opens the
 * matching activity, and blocks the request thread until that activity reports back.
 * checkAdditionalAuth starts either the client certificate activity or, for an HTML page holding a
 * form, the SSO form activity, then waits on that type's int array. additionalAuthContinue
 * receives the user's answer, sets the array's flags and wakes the waiter, and checkAdditionalAuth
 * turns the outcome into a continue, reload or cancel code. The remaining static helpers copy
 * WebView cookies for a host into the shared HTTP client, parse raw cookie strings and compare URL
 * paths.
 */
package com.ralrerix.android.network;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.GetClientCertActivity;
import com.ralrerix.android.ui.activity.SSOHTMLFormActivity;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.websdk.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class AdditionalAuthenticationHelper {

    /**
     * Result codes of checkAdditionalAuth: CONTINUE when no step applied, RELOAD once a
     * certificate step or an HTML page was handled, CANCELLED when the certificate feature is off
     * or the answer was not ok.
     */
    static final int CHECK_ADDITIONAL_AUTH_STATUS_CONTINUE = 0;
    static final int CHECK_ADDITIONAL_AUTH_STATUS_RELOAD = 1;
    static final int CHECK_ADDITIONAL_AUTH_STATUS_CANCELLED = -1;

    private static final String TAG = "AuthenticationHelper";
    private static final boolean DEBUG = false;

    public enum AdditionalAuthenticationType {
        SSO,
        CLIENT_CERTIFICATE,
    };

    /**
     * Each auth type has its own array as a monitor, so additionalAuthContinue wakes only the
     * thread waiting on that type. Element 0 marks that an answer arrived; element 1 is the
     * type's cancel flag, read and reset by checkAdditionalAuth after its wait.
     */
    private static int[] mSSOSync = new int[2];
    private static int[] mClienCertSync = new int[2];
    /**
     * Not read. Each type keeps its cancel flag in element 1 of its own monitor array.
     */
    private static boolean mAdditionalAuthForceCancel = false;

    /**
     * Any type other than CLIENT_CERTIFICATE uses the SSO monitor. Element 0 is set before
     * notifyAll, so a waiter that has not yet started waiting still sees the answer instead of
     * blocking, and ok=false leaves the cancel flag at 1 for checkAdditionalAuth to turn into
     * CANCELLED.
     */
    public static void additionalAuthContinue(boolean ok, AdditionalAuthenticationType authType) {
        
        int[] syncObj = mSSOSync;
        switch (authType) {
            case CLIENT_CERTIFICATE:
                syncObj = mClienCertSync;
                break;
        }
        
        synchronized(syncObj) {
            syncObj[0] = 1;
            syncObj[1] = ok ? 0 : 1;
            syncObj.notifyAll();
        }
    }

    /**
     * The base URL is the scheme-and-authority prefix of the request, sent with the page markup
     * and the request's string form; FLAG_ACTIVITY_NEW_TASK lets startActivity succeed from a
     * context that is not an activity.
     */
    private static Intent newSSOIntent(SynchronousHttpRequest shr, String html) throws URISyntaxException {
        Intent intent = new Intent(shr.context, SSOHTMLFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("baseURL", getBaseURL(shr.mRequest.getURI()));
        intent.putExtra("html", html);
        intent.putExtra("origin", shr.mRequest.toString());
        return intent;
    }

    /**
     * Returns one of the status codes; when a step is required it blocks in authWait until
     * additionalAuthContinue answers for the same type, then reads and clears that type's cancel
     * flag.
     */
    static int checkAdditionalAuth(final SynchronousHttpRequest shr) throws IOException, URISyntaxException {
        String html;

        // Unfortunately, the act of reading the HttpResponse body more than once
        // is not supported by HttpClient... biggest short coming
        int status = CHECK_ADDITIONAL_AUTH_STATUS_CONTINUE;
        int[] syncObj = mSSOSync;

        switch (shr.mAdditionalAuthType) {
        case CLIENT_CERTIFICATE:
            // With the certificate server feature off no activity opens; the toast is posted to
            // the main looper so it can be shown from whatever thread runs this request, and the
            // early return leaves the cancel flag untouched.
            if (MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.CertificateServer) == false) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable toastRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(shr.context, R.string.CERTIFICATE_SERVER_DISABLED, Toast.LENGTH_SHORT).show();
                    }
                };
                mainHandler.post(toastRunnable);
                return CHECK_ADDITIONAL_AUTH_STATUS_CANCELLED;
            }
            
            status = CHECK_ADDITIONAL_AUTH_STATUS_RELOAD;
            synchronized (mClienCertSync) {
                // Element 0 is cleared before the activity starts, so an answer from an earlier
                // round cannot release this wait, while an answer arriving right after
                // startActivity is still seen by authWait.
                mClienCertSync[0] = 0;
            }
            Intent intent = new Intent(shr.context, GetClientCertActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shr.context.startActivity(intent);
            syncObj = mClienCertSync;
            authWait(syncObj);
            break;
        // Empty case means executing the SSO block below.
        case SSO:
        default:
            if (shr == null) {
                break;
            }
            HttpResponse resp = shr.mResponse;
            // Without a response there is nothing to inspect, so the status stays CONTINUE unless
            // a cancel flag is still set.
            if (resp == null) {
                break;
            }
            // Unauthorized, forbidden and not-found responses return CONTINUE without opening the
            // SSO form.
            switch (resp.getStatusLine().getStatusCode()) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_NOT_FOUND:
                // TODO - handle HTTP error here
                break;
            default:
                // Only text/html bodies whose header names have no x-mstr or mstr prefix count as
                // a sign-in page; other responses keep CONTINUE.
                if (isHTML(shr)) {
                    // RELOAD is set for any such HTML page, even one without a form where no
                    // activity starts.
                    status = CHECK_ADDITIONAL_AUTH_STATUS_RELOAD;

                    html = shr.loadResponse().toString();

                    // Element 0 is reset before startActivity for the same reason as in the
                    // certificate branch.
                    if (hasForm(html)) {
                        synchronized (syncObj) {
                            syncObj[0] = 0;
                        }
                        shr.context.startActivity(newSSOIntent(shr, html));
                        authWait(syncObj);
                    }
                }
                break;
            }
            break;
        }

        // Every path except the disabled-certificate return reaches this check: a nonzero flag
        // turns the status into CANCELLED, e.g. RELOAD after a form answered with ok=false, and
        // clearing it keeps the flag from affecting the next check of this type.
        synchronized (syncObj) {
            if (syncObj[1] != 0) {
                status = CHECK_ADDITIONAL_AUTH_STATUS_CANCELLED;
            }
            syncObj[1] = 0;
        }
        return status;
    }

    private static boolean isHTML(SynchronousHttpRequest shr) {
        return !isMSTRResponse(shr.mResponse) && isHTML(shr.mResponse);
    }

    private static boolean hasForm(String html) {
        // Matches only "<FORM" or "<form"; a page with "<Form" counts as having no form.
        return (html != null && (html.indexOf("<FORM") >= 0 || html.indexOf("<form") >= 0));
    }

    private static String getBaseURL(URI uri) {
        String url = uri.toString();
        String authority = uri.getRawAuthority();
        int start = authority == null ? 0 : url.indexOf(authority) + authority.length();
        return url.substring(0, url.indexOf(uri.getPath(), start));
    }

    /**
     * Blocks only off the main looper, since waiting there would freeze the UI that has to deliver
     * the answer; on the main thread it returns at once and the status comes from whatever flags
     * are already set. The while loop survives spurious wakeups, and an interrupt ends the wait
     * quietly.
     */
    private static void authWait(Object syncObj) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                synchronized(syncObj) {
                    while (((int[]) syncObj)[0] == 0) {
                        syncObj.wait();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Header names are lower-cased first, so "X-MSTR-Id" and "MSTR-Id" both match; a null response
     * or header array gives false.
     */
    private static boolean isMSTRResponse(HttpResponse response) {
        boolean mstr = false;
        if (response != null) {
            Header[] headers = response.getAllHeaders();
            if (headers != null) {
                for (Header header : headers) {
                    String name = header.getName().toLowerCase();
                    if (name.startsWith("x-mstr") || name.startsWith("mstr")) {
                        mstr = true;
                        break;
                    }
                }
            }
        }
        return mstr;
    }

    /**
     * ContentType.get reads the entity's Content-Type header and gives null without an entity;
     * only the MIME part is compared, so "text/html; charset=UTF-8" counts as HTML.
     */
    private static boolean isHTML(HttpResponse response) {
        boolean html = false;
        if (response != null) {
            ContentType contentType = ContentType.get(response.getEntity());
            if (contentType != null && contentType.getMimeType() != null &&
                    contentType.getMimeType().equalsIgnoreCase(ContentType.TEXT_HTML.getMimeType())) {
                html = true;
            }
        }
        return html;
    }

    /**
     * Name and value are compared without case, so "smsession=LoggedOff" also counts as expired; a
     * null cookie gives false.
     */
    public static boolean hasSessionExpired(Cookie cookie) {
        if (cookie != null && cookie.getName().equalsIgnoreCase("SMSESSION")
        		&& cookie.getValue().equalsIgnoreCase("LOGGEDOFF")) {
            return true;
        }
        return false;
    }
    
    /**
     * Copies the WebView cookies for url into the shared HTTP client's cookie store. Returns false
     * when the WebView has none or none match the URL, or when the session has ended; returns true
     * when a cookie string was found.
     */
    public static boolean addCookie2HttpClient(String url) {
        // Check if there are cookies in web view.
        CookieManager wvcm = CookieManager.getInstance();
        if (wvcm.hasCookies()) {
            // Find cookies for the URL.
            String domain = null;
            String protocol = "http";
            try {
            	URL urlObject = new URL(url);
                domain = urlObject.getHost();
                protocol = urlObject.getProtocol();                
            } catch (MalformedURLException e) {
            	// A URL that fails to parse is used whole as the domain, with the protocol left at
            	// "http".
            	domain = url;
            }
            
            String wvCookieStr = null;
            String tmpDomain = domain;
            // Tries domain suffixes from the shortest up, each starting at a dot: for host
            // "a.b.server.net" it asks for ".net", then ".server.net", then ".b.server.net", and
            // the first suffix with cookies becomes the cookie domain. A host without any dot
            // skips the loop.
            for (int i = tmpDomain.length(); ; ) {
            	i = domain.lastIndexOf('.', i - 1);
            	if (i < 0) {
            		break;
            	}
            	String tmpDomain1 = domain.substring(i);
            	String tmpCookie = wvcm.getCookie(protocol + "://" + tmpDomain1);
            	if (tmpCookie != null) {
            		domain = tmpDomain1;
            		wvCookieStr = tmpCookie;
            		break;
            	}
            	// A dot at index 0 is the last possible suffix, so the search stops there.
            	if (i <= 0) {
            		break;
            	}
            }
            
            // With no suffix match, cookies are looked up for the full URL and domain remains the
            // host.
            if (wvCookieStr == null) {
                String wvCookieStr1 = wvcm.getCookie(url);
                wvCookieStr = wvCookieStr1;
            }
            if (wvCookieStr != null) {
                // Parse the cookie string.
                // Cookie string format: name1=value1; name2= value2...
                BasicClientCookie[] cookies = parseRawCookie(wvCookieStr);
                if (cookies != null && cookies.length > 0) {
                    // Add cookies to http client
                    DefaultHttpClient httpClient = HttpClientManager.getClient();
                    for (BasicClientCookie cookie : cookies) {
                        // Cookies from parseRawCookie carry no domain, so each gets the matched
                        // suffix or host, and every cookie from an https URL is marked secure.
                        if (cookie.getDomain() == null || cookie.getDomain().isEmpty()) {
                        	cookie.setDomain(domain);
                        }
                        if (protocol.equals("https")) {
                        	cookie.setSecure(true);
                        }
                        // One expired session cookie clears the whole client store, including
                        // cookies already added in this loop, and makes the method return false.
                        if (AdditionalAuthenticationHelper.hasSessionExpired(cookie)) {
                        	httpClient.getCookieStore().clear();
                        	return false;
                        } else {
                        	httpClient.getCookieStore().addCookie(cookie);
                        }
                    }
                    return true;
                }
                // A cookie string that fails to parse still returns true, with nothing added.
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    /**
     * Splits "name=value" pairs on ';' and trims both sides: "a=1; b= 2" gives cookies a=1 and
     * b=2. Any invalid pair makes the whole result null, and a trailing ';' is harmless because
     * split drops trailing empty strings.
     */
    protected static BasicClientCookie[] parseRawCookie(String rawCookie) {
        String[] rawCookieParams = rawCookie.split(";");
        // cookie name1=value1; name2= value2; name3 =value3...

        if (rawCookieParams != null) {
            BasicClientCookie[] cookies = new BasicClientCookie[rawCookieParams.length];

            for (int cookieIndex=0; cookieIndex < cookies.length; ++cookieIndex) {
                String rawCookieParam = rawCookieParams[cookieIndex];

                //name1=value1
                int index = rawCookieParam.indexOf("=");
                // An '=' at index 0 means no name and one at the end means no value, so "=x" or
                // "a=" rejects the whole string; " =x" passes here but fails the empty-name check
                // below.
                if (index <= 0 || index >= rawCookieParam.length()-1) {
                    Log.e("MSTR Android", "HTTPAuthHelper.parseRawCookie Invalid cookie",
                            new Exception("HTTPAuthHelper.parseRawCookie Invalid cookie: missing name and value."));
                    return null;
                }
                String cookieName = rawCookieParam.substring(0, index).trim();
                String cookieValue = rawCookieParam.substring(index+1).trim();

                // Here we ignore all property.
                if (cookieName.isEmpty() || cookieValue.isEmpty()) {
                    Log.e("MSTR Android", "HTTPAuthHelper.parseRawCookie Invalid cookie",
                            new Exception("HTTPAuthHelper.parseRawCookie Invalid cookie: missing name and value."));
                    return null;
                }

                cookies[cookieIndex] = new BasicClientCookie(cookieName, cookieValue);
            }

            return cookies;
        }
        else {
            return null;
        }
    }

    public static boolean matchPath(String origin, String url) {
        if (url == null || origin == null) {
            return false;
        }
        else {
            try {
                URL requestUrl = new URL(url);
                URL originUrl = new URL(origin);

                return requestUrl.getPath().equalsIgnoreCase(originUrl.getPath());
            } catch (MalformedURLException e) {
                Log.e("MSTR Android", "SynchronousHttpRequest URL check failed", e);
                return false;
            }
        }

    }
}
