/*
 * Keeps one static Apache HTTP client that the whole app shares. A manager instance builds it
 * through reload, and the client is rebuilt whenever SecureClientHelper reports a
 * device-certificate or trust-store event. reload shuts down the old connection pool, then
 * initHttpClient builds params, registers plain HTTP on port 80 and HTTPS on port 443, and carries
 * over the old client's cookies, credentials and first request interceptor. The HTTPS socket
 * factory uses the app keystore with a pinning trust manager and falls back to the platform
 * default factory. The static helpers turn an HttpReq into an HttpPost, which is multipart when
 * files are attached and a url-encoded form otherwise, or into an HttpGet.
 */
package com.ralrerix.android.network;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.ntlm.NTLMSchemeFactory;
import com.ralrerix.android.utils.MSTRKeyManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

//
// Holds the application's shared, thread-safe HTTP client and rebuilds it
// whenever the device certificate or the trust store changes.
//
public class HttpClientManager {

	/**
	 * Used both as the per-route cap and as the total cap, so a single host can take all 10 pooled
	 * connections.
	 */
	private static final int DEFAULT_MAX_CONNECTIONS = 10;

	/**
	 * Built once in the static block around the browser-compatible verifier, and set on each
	 * keystore-based factory that createSSLSocketFactory returns.
	 */
	private static final CustomHostnameVerifier HOSTNAME_VERIFIER;
	
    private static final String CLIENT_VERSION_HEADER = "User-Agent";
    private static final String CLIENT_VERSION = "com.ralrerix.android.webapp";
    private static final String CONTENT_TYPE_HEADER = "content-type";
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

	private static final String TAG = "MSTR Android";

	private static final String CLASS_NAME = "HttpClientManager";

	/**
	 * Static, so every manager instance and every getClient caller share one client; each reload
	 * replaces it completely.
	 */
	private static DefaultHttpClient mClient;
	/**
	 * Holds the manager that last ran initHttpClient; the static observer reloads this one, and
	 * onDestroy clears it so later events do nothing.
	 */
	private static HttpClientManager current;
	
	protected MstrApplication mApp;

	/**
	 * bootstrap is passed through as the teardown flag: true builds HTTPS on the default
	 * SSLSocketFactory and skips the app keystore.
	 */
	public HttpClientManager(MstrApplication app, boolean bootstrap){
		mApp = app;
		this.reload(bootstrap);
	}
	
	/**
	 * Only shuts down the pool; mClient stays set, so getClient keeps returning the shut-down
	 * client until a new manager builds another.
	 */
	public static void onDestroy(){
		
		if (mClient!=null){
			ClientConnectionManager mgr = mClient.getConnectionManager();
			mgr.shutdown();
		}
		
		current = null;
	}
	
	/**
	 * Hands every check to the wrapped verifier; only the socket form rewrites failures.
	 */
	static class CustomHostnameVerifier implements X509HostnameVerifier {
		private X509HostnameVerifier defaultVerifier;
		
		CustomHostnameVerifier(X509HostnameVerifier _defaultVerifier) {
			super();
			this.defaultVerifier = _defaultVerifier;
		}
		@Override
		public void verify(String host, SSLSocket ssl) throws IOException {
			try {
				defaultVerifier.verify(host, ssl);
			} catch (IOException e) {
				// Only an IOException whose message contains both "SSL" and "14094412" is wrapped,
				// keeping host and socket; any other failure is rethrown unchanged.
				if (e.getMessage().indexOf("SSL") > -1
						&& e.getMessage().indexOf("14094412") > -1) {
					throw new CustomHostnameVerifierException(e, host, ssl);
				} else {
					throw e;
				}
			}
		}
		@Override
		public void verify(String host, X509Certificate cert)
				throws SSLException {
			defaultVerifier.verify(host, cert);
		}
		@Override
		public void verify(String host, String[] cns, String[] subjectAlts)
				throws SSLException {
			defaultVerifier.verify(host, cns, subjectAlts);
		}
		@Override
		public boolean verify(String host, SSLSession session) {
			return defaultVerifier.verify(host, session);
		}		
	};

	public static class CustomHostnameVerifierException extends SSLException {
		String host;
		SSLSocket ssl;
		private static final long serialVersionUID = 1L;
		
		public CustomHostnameVerifierException(IOException e, String host,
                SSLSocket ssl) {
			// The message reads host, colon, port, then the original message, for example
			// "example.com:443: ..."; the original exception is kept as the cause.
			super(host + ":" + ssl.getPort() + ": " + e.getMessage());
			this.initCause(e);
     
			this.host = host;
			this.ssl = ssl;
		}

	};
	
	/**
	 * Overridable hook that initHttpClient calls once per rebuild with the new pool and params.
	 */
	public DefaultHttpClient createHttpClient(ClientConnectionManager connManager, HttpParams httpParams) {
		return new DefaultHttpClient(connManager, httpParams);
	}
	
	static {
		
		// Registered once, when the class loads; it reacts only to the three listed events and
		// does nothing until a manager has been built.
		SecureClientHelper.SecureClientObserver secureClientObserver = new SecureClientHelper.SecureClientObserver() {
			
			@Override
			public void update(SecureClientHelper.SecureClientEvent evt) {
				switch (evt){
				case DEVICE_CERTIFICATE_NEW:
				case DEVICE_CERTIFICATE_DELETED:
				case TRUSTSTORE_CHANGED:
					if (current != null) {
						try {
							// Reload failures are logged and swallowed, so the event never
							// propagates an exception.
							current.reload();
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
					break;
				default:
					// no ops for any other conditions
				}
			}
		};
		
		SecureClientHelper.getInstance().addObserver(secureClientObserver);
		
		HOSTNAME_VERIFIER = new CustomHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}
	
	/**
	 * called to initialize or re-initialize the client
	 */
	private void initHttpClient(boolean isStateTeardown){
		try {

			// The previous client's params are copied when one exists, so timeouts set through
			// setNetworkTimeout survive a reload; redirects are disabled again on every build.
			HttpParams httpParams = createHttpParams();
			HttpClientParams.setRedirecting(httpParams, false);
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			try {
				SSLSocketFactory socketFactory;
				// Teardown path: platform default factory, with no client key, pinning trust
				// manager or custom hostname verifier.
				if (isStateTeardown) {
					socketFactory = SSLSocketFactory.getSocketFactory();
				} else {
					try {
						socketFactory = createSSLSocketFactory(mApp.getApplicationContext());
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						socketFactory = SSLSocketFactory.getSocketFactory();
					}
				}
				Scheme https = new Scheme("https", socketFactory, 443);
				schemeRegistry.register(https);
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} 

			// carry cookies, credentials and the first interceptor over from the previous client
			CookieStore cookieStore = getCookieStore();
			CredentialsProvider credentialsProvider = getCredentialsProvider();
			// Only the interceptor at index 0 is carried over; any others on the old client are
			// not copied.
			HttpRequestInterceptor requestInterceptor = getRequestInterceptor();
			// Each rebuild gets a fresh pool; reload has already shut the old one down.
			ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(
	                httpParams, schemeRegistry);
			
			// The three getters above read the old mClient, so they must run before this
			// assignment replaces it.
			mClient = createHttpClient(connMgr, httpParams); 
			
			if(cookieStore!=null){
				mClient.setCookieStore(cookieStore);
			}
			
			if(credentialsProvider!=null){
				mClient.setCredentialsProvider(credentialsProvider);
			}
			
			if(requestInterceptor!=null){
				// Inserted at index 0, so on the next rebuild getRequestInterceptor(0) returns it
				// again.
				mClient.addRequestInterceptor(requestInterceptor, 0);
			}

			 // Disables Expect: 100-continue, so POST bodies are sent straight after the headers
			 // without waiting for an interim response.
			 HttpProtocolParams.setUseExpectContinue(mClient.getParams(), false);

            HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
                public boolean retryRequest(IOException exception, int executionCount,
                        HttpContext context) {
                    // executionCount is the number of attempts made so far. A dropped response on
                    // attempt 4 is retried, but after attempt 5 fails the count is 5 and retrying
                    // stops, so there are at most 5 executions.
                    if (executionCount >= 5) {
                        // Do not retry if over max retry count,
                        return false;
                    }
                    if (exception instanceof NoHttpResponseException) {
                        // Retry if the server dropped connection on us
                        return true;
                    }
                    if (exception instanceof ClientProtocolException) {
                        // Retry on a protocol violation as well
                        return true;
                    }
                    // Every other IOException, such as socket timeouts or SSL failures, fails at
                    // once.
                    return false;
                }
            };
            mClient.setHttpRequestRetryHandler(retryHandler);

            // Registered again on each build because the client object is new.
            mClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory()); 

		} finally {
			// Set in finally, so even if the build throws, current points at this manager and
			// later security events reload it.
			current = this;
		}
	}
	
	/**
	 * The public form always takes the keystore path, not teardown.
	 */
	public void reload() {
		reload(false);
	}

	/**
	 * Shutdown and re-init the application's client
	 */
	private void reload(boolean isSateTeardown){
		// Shutdown errors are ignored so a broken old pool cannot block the rebuild.
		if (mClient != null) {
			try {
				mClient.getConnectionManager().shutdown();
			} catch (Exception ex) {
			}
		}
		initHttpClient(isSateTeardown);
	}
	
	/**
	 * Null until some manager has been constructed.
	 */
	public static DefaultHttpClient getClient() {
		return mClient;
	}

	public static HttpPost createHttpPost(HttpReq req) throws URISyntaxException, UnsupportedEncodingException {
		int tid = android.os.Process.myTid();

		String baseUri = req.toString();
		int endIndex = baseUri.indexOf('?');
		if (endIndex > 0) {
			baseUri = baseUri.substring(0, endIndex);
		}
		HttpPost post = new HttpPost(baseUri);

		URI uri = new URI(req.toString());
		// Parsing decodes the query values; the form or multipart entity below encodes them again
		// for the body.
		List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(uri, "UTF-8");
	
		Map<String, File> files = req.getFiles();
		// With files, each query pair becomes a UTF-8 text part and each file becomes a binary
		// part whose part name and filename are both its key; the User-Agent and form content-type
		// headers are added only in the url-encoded branch.
		if (files != null) {
	    	MultipartEntity multipartEntity = new MultipartEntity();
	        for (NameValuePair nameValuePair : nameValuePairs) {
	        	multipartEntity.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("UTF-8")));
			}
	        
	        Set<String> fileKeys = files.keySet();
	        for (String fileKey : fileKeys) {
	        	multipartEntity.addPart(fileKey, new FileBody(files.get(fileKey), fileKey, "application/octet-stream", null));
			}
	        
	        post.setEntity(multipartEntity);
	        
		} else {
	    	post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	    	post.addHeader(CLIENT_VERSION_HEADER, CLIENT_VERSION);
	    	post.addHeader(CONTENT_TYPE_HEADER, CONTENT_TYPE);
		}
		
		return post;
	}
	
	public static HttpGet createHttpGet(HttpReq req) {
		// The full URI, query included, is sent unchanged; only User-Agent is added.
		HttpGet get = new HttpGet(req.toString());
		get.addHeader(CLIENT_VERSION_HEADER, CLIENT_VERSION);
		return get;
	}

	private HttpParams createHttpParams() {
		HttpParams httpParams = null;
		if (mClient != null) {
			// The copy keeps the new client's params apart from the old client's; the defaults in
			// the other branch apply only to the first build.
			httpParams = mClient.getParams().copy();
		} else {
			httpParams = new BasicHttpParams();
        	
			// With stale checking off, no check read is made before reusing a pooled connection,
			// so a connection the server closed is only found on use; the retry handler retries
			// NoHttpResponseException.
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);

			HttpConnectionParams.setTcpNoDelay(httpParams, true);
        	
			ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS));
			ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);
			
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		}
		return httpParams;
	}

	private CookieStore getCookieStore() {
		CookieStore cookieStore = null;
		if (mClient != null) {
			cookieStore = mClient.getCookieStore();
		}
		return cookieStore;
	}

	private CredentialsProvider getCredentialsProvider() {
		CredentialsProvider credentialsProvider = null;
		if (mClient != null) {
			credentialsProvider = mClient.getCredentialsProvider();
		}
		return credentialsProvider;
	}

	private HttpRequestInterceptor getRequestInterceptor() {
		HttpRequestInterceptor requestInterceptor = null;
		if (mClient != null) {
			requestInterceptor = mClient.getRequestInterceptor(0);
		}
		return requestInterceptor;
	}

	/**
	 * Clears the store that reload carries over, so the cleared state persists across rebuilds.
	 */
	public void clearCookies() {
		if (mClient != null) {
			CookieStore cookieStore = mClient.getCookieStore();
			cookieStore.clear();
		}
	}

	/**
	 * Converts seconds to milliseconds for the pool wait, connect and read timeouts, for example
	 * 30 becomes 30000. It changes the live params object, and reload copies those params.
	 */
	public void setNetworkTimeout( int timeout_secs) {

		HttpParams httpParams = mClient.getParams();
		ConnManagerParams.setTimeout(httpParams, timeout_secs * 1000);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout_secs * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, timeout_secs * 1000);

		mClient.setParams(httpParams);
	}
	
	/**
	 * Like setNetworkTimeout but leaves the pool wait timeout unchanged and does nothing when no
	 * client exists.
	 */
	public void updateHttpParams( int newNetworkTimeout) {
		if (mClient != null) {
			HttpParams httpParams = mClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, newNetworkTimeout * 1000); 
			HttpConnectionParams.setSoTimeout(httpParams, newNetworkTimeout * 1000);
		}
	}
	
	/**
	 * Returns null on any failure so createSSLSocketFactory can fall back. Trust always comes from
	 * PinningTrustManager, while key managers come from the keystore, or are built without it when
	 * it is null.
	 */
	private SSLContext createSSLContext(KeyStore keystore) {
		try {
			KeyManagerFactory kmf;
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			SSLContext sslContext = SSLContext.getInstance("TLS");
			if (keystore == null) {
				kmf.init(null, null);
			} else {
				// Uses the same password entry that createSSLSocketFactory used to load this
				// keystore.
				kmf.init(keystore, SecureClientHelper.getInstance().getp("secureLinkKeystore").toCharArray());
			}
			sslContext.init(kmf.getKeyManagers(), new TrustManager[] { new PinningTrustManager() }, null);
			return sslContext;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	private SSLSocketFactory createSSLSocketFactory(Context context)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, KeyManagementException,
			UnrecoverableKeyException, NoSuchProviderException {
		int tid = android.os.Process.myTid();

		KeyStore keystore = null;
		SSLSocketFactory factory = null;
		try {
			// The helper must be initialised before its password and keystore are read.
			SecureClientHelper.getInstance().init(mApp);
			String keystorePassword = SecureClientHelper.getInstance().getp("secureLinkKeystore");
			keystore = SecureClientHelper.keystore(context, keystorePassword.toCharArray());
			SSLContext sslContext;
			// Factories are tried in order: a context-based factory when the context builds;
			// otherwise the default factory when there is no keystore; otherwise the library
			// factory over the keystore with its default trust.
			if ( (sslContext = createSSLContext(keystore)) != null ) {
				factory =  new SSLContextSocketFactory(sslContext);
			} else if (keystore == null) {
				factory = SSLSocketFactory.getSocketFactory();
			} else { 
				factory = new SSLSocketFactory(keystore, keystorePassword);
			}
			
			factory.setHostnameVerifier(HOSTNAME_VERIFIER);
        	
		} catch (MSTRKeyManager.KeyStoreNotLoadedException kex) {
			Log.e(TAG, kex.getMessage(), kex);
			factory = SSLSocketFactory.getSocketFactory();
		}

		
		return factory;
	}
	
    /**
     * Socket factory that creates its sockets from a given SSLContext.
     */
    private static class SSLContextSocketFactory extends SSLSocketFactory {

        /**
         * Both createSocket overrides build sockets from this context rather than from the base
         * factory's own setup.
         */
        private SSLContext sslContext;
        /**
         * Not used by socket creation; each createSocket call configures and returns its own
         * local socket.
         */
        private SSLSocket sslSocket;

        public SSLContextSocketFactory(SSLContext sslContext, KeyStore keystore,
                String keystorePassword)
                throws KeyManagementException, NoSuchAlgorithmException,
                KeyStoreException, UnrecoverableKeyException {
            super(keystore, keystorePassword);
            this.sslContext = sslContext;
        }

        public SSLContextSocketFactory(SSLContext sslContext)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // A null keystore gives the base class a keystore-free setup; key and trust handling
            // come from sslContext.
            super((KeyStore) null);
            this.sslContext = sslContext;
        }

        @Override
        public Socket createSocket() throws IOException {
            SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket();
            enableTLSOnSocket(sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            // Layers TLS over an existing socket, then checks the hostname before returning, so a
            // mismatched certificate throws here.
            SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            enableTLSOnSocket(sslSocket);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        /**
         * Enables all supported TLS protocols on the socket.
         *
         * @param socket The socket to enable TLS on
         */
        private void enableTLSOnSocket(SSLSocket socket) {
            // Enables every TLS protocol the socket supports, not just the platform's default
            // enabled set.
            List<String> protocols = new ArrayList<String>();
            // For example, supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2} becomes enabled {TLSv1,
            // TLSv1.1, TLSv1.2}, because any name starting with "SSL" is dropped.
            for (String protocol : socket.getSupportedProtocols()) {
                if (!protocol.startsWith("SSL")) {
                    protocols.add(protocol);
                }
            }
            socket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
    }

}
