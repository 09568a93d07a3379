/*
 * Helpers for HTTP requests made with Apache HttpClient: reading query parameters, keeping one
 * HttpContext per host, installing login credentials and decoding MIME-encoded values.
 * getHttpContext fills a static map keyed by host name on first use, so later requests to that
 * host reuse the same context and the state HttpClient keeps in it. That lasts until
 * forgetHttpContext or forgetAllHttpContexts drops it, and all three methods lock on the class.
 * setCredentials parses the request URI's own query string and, only for login-related tasks,
 * stores Basic or NTLM credentials in the client's credentials provider.
 * PreemptiveAuthInterceptor, when registered on a client, sends stored credentials before the
 * server asks for them.
 */
package com.ralrerix.android.utils;

import android.util.Log;

import com.ralrerix.android.infrastructure.SessionService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class SynchronousRequestUtils {
    /**
     * Start and end markers of an RFC 2047 Base64 encoded word with UTF-8 charset; mimeDecode
     * relies on their lengths to step from one word to the next.
     */
    private static final String PREF = "=?UTF-8?B?";
    private static final String SUF = "?=";

    /**
     * Contexts by host name; touched only from the synchronized methods below.
     */
    private static LinkedHashMap<String, HttpContext> mContexts = new LinkedHashMap<String, HttpContext>();

    /**
     * Case-insensitive lookup that returns the value of the first parameter called name. Returns
     * null when params is null or nothing matches; name must not be null.
     */
    public static String findParam(List<NameValuePair> params, String name) {
        if (params != null) {
            String lcName = name.toLowerCase();
            Iterator<NameValuePair> i = params.iterator();
            while (i.hasNext()) {
                NameValuePair pair = i.next();
                if (lcName.equals(pair.getName().toLowerCase()))
                    return pair.getValue();
            }
        }

        return null;
    }

    /**
     * Parses the query part of dataString into name/value pairs. If parsing fails, the exception
     * is only printed and null is returned.
     */
    public static List<NameValuePair> getUriParams(String dataString) {
        // workaround for ^ in the query string
        List<NameValuePair> ret = null;
        try {
            // java.net.URI rejects a raw '^' or space, so both are percent-encoded before the URI
            // is built; other illegal characters still make parsing fail.
            String uriString = dataString.replace("^", "%5E").replace(" ", "%20");
            ret = URLEncodedUtils.parse(new URI(uriString), "UTF8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the context cached for the URI's host, creating and storing one on first use. The
     * SyncBasicHttpContext wrapper synchronizes attribute access, so threads using the same host
     * can share it. Any exception yields null.
     */
    public static synchronized HttpContext getHttpContext(URI uri) {
        try {
            String server = uri.getHost();
            HttpContext ctx = mContexts.get(server);
            if (ctx == null) {
                Log.d("SyncReqUtils", "Creating new HTTP context for host: " + server);
                ctx = new SyncBasicHttpContext(new BasicHttpContext());
                mContexts.put(server, ctx);
            }
            return ctx;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Drops the context for one host, so the next request to it starts with a new context.
     */
    public static synchronized void forgetHttpContext(String server) {
        mContexts.remove(server);
    }

    public static synchronized void forgetAllHttpContexts() {
        Log.d("SyncReqUtils", "Cleared all http contexts");
        mContexts.clear();
    }

    private static final int AUTH_MODE_ANONYMOUS = 1;
    private static final int AUTH_MODE_BASIC = 2;
    private static final int AUTH_MODE_NTLM = 3;

    /**
     * Acts only when taskId is a login task or one of the two named tasks. wsam picks the mode: a
     * missing value or 1 (anonymous) installs nothing, and any value other than 2 or 3 is ignored
     * as well.
     */
    public static void setCredentials(URI uri, DefaultHttpClient httpClient, HttpContext context) {
    	/* setting credentials for "login" task and a few related tasks */
    	List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF8");
    	String taskName = findParam(params, "taskId");
    	if (SessionService.isLoginTask(taskName)
    	    	    || "getMobileConfiguration".equals(taskName)
    	    	    || "checkLatency".equals(taskName)) {
            String am = findParam(params, "wsam");
            if (am == null)
            	return;
            // Integer.decode also accepts hex forms such as "0x2"; a non-numeric value throws
            // NumberFormatException out of this method.
            int wsam = Integer.decode(am);
            if (wsam == AUTH_MODE_ANONYMOUS)
            	return;
            
            CredentialsProvider credsProvider = httpClient.getCredentialsProvider();
            String wsuid = findParam(params, "wsuid");
            String wspwd = findParam(params, "wspwd");
            
            if (wsam == AUTH_MODE_BASIC) {
                // Basic credentials are scoped to the request's host and port. A URI with no
                // explicit port gives -1, which AuthScope treats as any port.
                credsProvider.setCredentials(
                		new AuthScope(uri.getHost(), uri.getPort()),
                        new UsernamePasswordCredentials(wsuid, wspwd));
            } else if (wsam == AUTH_MODE_NTLM) {
            	String userName = "";
            	String domain = "";
            	String pwd = "";
            	if (wsuid != null) {
	            	String[] uid = wsuid.split("\\\\");
	            	if (uid.length == 1) {
	            		userName = uid[0];
	            		domain = "";
	            	} else {
	            		userName = uid[1];
	            		domain = uid[0];
	            	}
            	}
            	if (wspwd != null)
            		pwd = wspwd;
            	// The workstation is left empty, and unlike the Basic case the credentials apply
            	// to any host.
            	NTCredentials creds = new NTCredentials(userName, pwd, "", domain);
                credsProvider.setCredentials(AuthScope.ANY, creds);
            }
        } 
    }
    

	/**
	 * Decodes values made of one or more UTF-8 Base64 encoded words; a value without the prefix is
	 * returned unchanged. The text of each word is decoded and the results are joined. A chunk
	 * whose decode returns null is dropped, and one whose bytes cannot be read as UTF-8 is kept in
	 * encoded form.
	 */
	public static String mimeDecode(String value) {
		if (value.startsWith(PREF)) {
			StringBuilder res = new StringBuilder();
			
			int start = PREF.length();
			int len = value.length();

			while (start < len) {
				int end = value.indexOf(SUF, start);
				
				String sEncoded = value.substring(start, end);
				
				byte[] bytes = Base64.decode(sEncoded, Base64.BASE64_ALPHABET.STANDARD);
				if (bytes != null) {
					try {
						String sDecoded = new String(bytes, "UTF-8");
						res.append(sDecoded);
					} catch (UnsupportedEncodingException e) {
						res.append(sEncoded);
					}
				}
				// Skips SUF, one separator char and the next PREF, 2 + 1 + 10 = 13 chars past the
				// end of the word, which suits words joined by a single space.
				start = end + SUF.length() + PREF.length() + 1;
			}
			value = res.toString();
		}
		return value;
	}

    /**
     * Makes the first request carry credentials instead of waiting for a challenge. If the target
     * auth state has no scheme yet and the context holds a "preemptive-auth" scheme, it looks up
     * credentials for the target host and port and sets both on the auth state. Missing
     * credentials abort the request with an HttpException.
     */
    private static class PreemptiveAuthInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(
                final HttpRequest request, 
                final HttpContext context) throws HttpException, IOException {
                AuthState ns = (AuthState) context.getAttribute("http.auth.target-scope");

                if (ns.getAuthScheme() == null) {
                    AuthScheme authScheme = (AuthScheme) context.getAttribute("preemptive-auth");
                    CredentialsProvider authProvider = (CredentialsProvider) context.getAttribute("http.auth.credentials-provider");
                    HttpHost targetHost = (HttpHost) context.getAttribute("http.target_host");
                    if (authScheme != null) {
                            Credentials creds = authProvider.getCredentials(
                            		new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                            if (creds == null) {
                            	throw new HttpException("No credentials for preemptive authentication");
                            }
                            ns.setAuthScheme(authScheme);
                            ns.setCredentials(creds);
                    }
            }
          }
    }
}
