package com.ralrerix.android.network;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.utils.Base64;
import com.ralrerix.android.utils.Debug;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <code>SecureClientHelper</code> helps the client device get and store a certificate through
 * Secure Mobile Gateway.
 */
public class SecureClientHelper extends Observable {

	private static final String TAG = "MSTR Android";
	private MstrApplication application;
	/**
	 * Single shared instance. The keystore cache and the derived master key are static, so every
	 * caller sees the same state.
	 */
	private static final SecureClientHelper instance = new SecureClientHelper();
	public static final String KEYSTORE_FILENAME = "secureLinkKeystore";
	private String certificateServerBaseURL;
	private static KeyStore keystore = null;
	private static String masterKey = null;
	
	public static SecureClientHelper getInstance() {
		return instance;
	}
	private SecureClientHelper() {
	}
	
	/**
	 * Initialize the SecureClientHelper. It will fetch the MobileConfig from MstrApplication and, if the
	 * certificate server is used, take the certificate server URL from it.
	 */
	public void init(MstrApplication app) {	
		if (app == null) {
			throw new RuntimeException("MstrApplication should not be empty");
		}
		this.application = app;
		//Initialize the server URL
		MobileConfig config = application.getConfigObject();
		// Only read when the config enables the certificate server; otherwise the URL is left
		// unset.
		if (config.useCertificateServer()) {
			setCertificateServerURL(config.getCertificateServerURL());
			String csURL = config.getCertificateServerURL();
			setCertificateServerURL(csURL);
		}
	}
	
	/**
	 * Initialize the SecureClientHelper. The certificate server URL is taken from the "csUrl" parameter, if present.
	 */
	public void init(MstrApplication app, List<NameValuePair> params) {	
		if (app == null) {
			throw new RuntimeException("MstrApplication should not be empty");
		}
		this.application = app;
		
		// When several "csUrl" entries are present, the last one wins. A null list leaves the URL
		// unchanged.
		if (params != null) {
			List<NameValuePair> tempConfigParams = new ArrayList<NameValuePair>(params);
			for (NameValuePair p : tempConfigParams) {
				if ("csUrl".equals(p.getName())) {
					String url = p.getValue();
					setCertificateServerURL(url);
				}
			}
		}		
	}
	
	/**
	 * Indicates whether a certificate server URL is available (populated already).
	 * @return boolean
	 */
	public boolean hasCertificateServerURL() {
		boolean hasURL = true;
		// The config fallback answers the question and also stores the URL for constructURL.
		if (certificateServerBaseURL == null || certificateServerBaseURL.isEmpty()){
			if (this.application != null) {			
				MobileConfig config = application.getConfigObject();
				if (config.useCertificateServer()){
					String csURL = config.getCertificateServerURL();
                    hasURL = csURL != null && !csURL.isEmpty();
                    if (hasURL) {
                        setCertificateServerURL(csURL);
                    }
				} else {
                    hasURL = false;
                }
			} else {
				RuntimeException e = new RuntimeException("SecureClientHelper was not properly initialized");
				Log.e(TAG, e.getMessage(),e);
                hasURL = false;
			}
		}
		return hasURL;
	}
	
	private void setCertificateServerURL(String url) {
		this.certificateServerBaseURL = url;
		if (url != null) {
			url = url.trim();
			//CLEAN UP THE URL TO MAKE SURE /servlet/certificate is available.
			if (url.indexOf("/asp") != -1 ||
				url.indexOf("/servlet") != -1) {
				//nothing - we'll assume the servlet/action is already present.
			} else {
				//ends with a slash?
				if (url.endsWith("/")) {
					this.certificateServerBaseURL = url + "servlet/certificate";
				} else {
					this.certificateServerBaseURL = url + "/servlet/certificate";
				}
			}
		}
	}
	
	/**
	 * Holds the fields necessary to guide a user through a text-based login.  This login information
	 * is used to sign into Secure Mobile Gateway and to retrieve a certificate from Secure Mobile Gateway.
	 */
	public static class LoginInfo {
		String xml;
		public StringBuilder msg;
		public List<AuthField> fields;

		/**
		 * A null payload leaves xml, msg and fields all null. Bytes are decoded with the platform
		 * default charset.
		 */
		LoginInfo(byte[] info) throws IOException, ParserConfigurationException, SAXException {
			if (info != null) {
				xml = new String(info);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxParser = factory.newSAXParser();
				LoginInfoHandler handler = new LoginInfoHandler();		
				saxParser.parse(new InputSource(new StringReader(xml)), handler);
			}
		}
		public String getXML() {
			return this.xml;
		}
		public class LoginInfoHandler extends DefaultHandler {

			private boolean isReadingMsg = false;

			public void startDocument() throws SAXException {
				// Reset on each parse, so a document without a msg element leaves msg null.
				msg = null;
				fields = new ArrayList<AuthField>();			
			}

			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if (qName.equals("msg")) {
					// A later msg element replaces the text of an earlier one.
					msg = new StringBuilder();
					isReadingMsg = true;
				} else if (qName.equals("field")) {
					AuthField field = new AuthField();
					for (int i = 0; i < attributes.getLength(); i++) {
						// Attributes are keyed by qualified name, e.g. n, dn and tp as read by
						// AuthField.
						field.parameters.put(attributes.getQName(i), attributes.getValue(i));
					}
					fields.add(field);
				}

			}

			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				if (qName.equals("msg")) {
					isReadingMsg = false;
				}			
			}

			/**
			 * SAX may deliver one text node in several chunks, so text is appended rather than
			 * assigned.
			 */
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				if (isReadingMsg && msg != null) {
					msg.append(ch, start, length);
				}
			}
		}
	}
	
	/**
	 * Represents a Secure Mobile Gateway authentication field.
	 */
	public static class AuthField {
		public Map<String, String> parameters = new HashMap<String, String>();

		/**
		 * Gets parameter "n".  It is the internal name of the field.  It is the parameter key to the answer for this field.
		 * @return String
		 */
		public String getName() {
			return parameters.get("n");
		}
		
		/**
		 * Gets parameter "dn".  It is the human-readable field name.
		 * @return String
		 */
		public String getDisplayName() {
			return parameters.get("dn");
		}
	
		/**
		 * Gets parameter "tp".  This indicates what type of data is expected.
		 * @return String
		 */
		public String getType() {
			return parameters.get("tp");
		}
	
		@Override
		public String toString() {
			return parameters.toString();
		}
	
	}
	
	/**
	 * Gets authentication fields from the certificate server configured via init().
	 * @param country - the country from the device
	 * @param language - the ISO 639-1 identifier of the language on the device (en, es, fr, etc...).
	 * @return LoginInfo - Secure Mobile Gateway authentication related data
	 * @throws IOException - if HTTP contact to Secure Mobile Gateway is not successful
	 * @throws ParserConfigurationException - if parsing internal XML (result from Secure Mobile Gateway) fails
	 * @throws SAXException - if parsing internal XML (result from Secure Mobile Gateway) fails
	 */
	public LoginInfo getAuthenticationFields(String country, String language) throws IOException, ParserConfigurationException, SAXException {
		//Construct the URL
		String url = getAuthenticationFieldsCommand(country, language);

		Debug.LogConfiguration(TAG, "SecureClientHelper.getAuthenticationFields URL: "+url);
		
		//Make the synchronous request and parse response
		HttpReq httpReq = new HttpReq("", url, "", "", "");
		SynchronousHttpRequest synchronousHttpRequest = new SynchronousHttpRequest(httpReq, null);
		byte[] results = synchronousHttpRequest.executeBinary();
	
		if (!synchronousHttpRequest.success()) { 
			throw new IOException(synchronousHttpRequest.getErrorMessage());
		}

		// Only reached on HTTP success; the body is parsed as login XML.
		return new LoginInfo(results);
	}
	
	/*package*/ String getAuthenticationFieldsCommand(String country, String language){
		//Construct the URL
		Map<String, String> params = new HashMap<String, String>();
		if (country!=null) {
			// XML-escaped here and URL-encoded again in constructURL.
			params.put("country",SecureClientHelper.escapeStringForXML(country));
		}
		if (language!=null) {
			params.put("language",SecureClientHelper.escapeStringForXML(language));
		}
		String urlCommand = constructURL("GetAuthenticationFields", params);
		return urlCommand;
	}
	
	/**
	 * Returns the certificate from the android keystore file
	 * @return X509Certificate the certifcate
	 */
	public X509Certificate getCertificate() throws KeyStoreException, NoSuchProviderException,NoSuchAlgorithmException, CertificateException, IOException {
		X509Certificate cert = null;
		
		Context context = this.application.getApplicationContext();
		// Returns null when no keystore file exists yet; the first loaded store is cached
		// statically.
		KeyStore ks = keystore(context, getp(SecureClientHelper.KEYSTORE_FILENAME).toCharArray());
		if (ks != null) {
			Enumeration<String> aliases = ks.aliases();
	
			// Only the first X.509 certificate found is returned; null if there is none.
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate cert2 = ks.getCertificate(alias);
				if (cert2 instanceof X509Certificate) {
					cert = (X509Certificate) cert2;
					break;
				}
			}
		}
		return cert;
	}
	
	/**
	 * Returns the certificate (in the first slot of iopCertList) and its private key
	 * @param iopCertList
	 * @return PrivateKey the private key
	 * @throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, IOException
	 */
	public PrivateKey getCertificateAndPrivateKey(X509Certificate [] iopCertList) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, IOException {
		PrivateKey privateKey = null;
		X509Certificate cert = null;
		
		Context context = this.application.getApplicationContext();
		KeyStore ks = keystore(context, getp(SecureClientHelper.KEYSTORE_FILENAME).toCharArray());
		if (ks != null) {
			Enumeration<String> aliases = ks.aliases();

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate cert2 = ks.getCertificate(alias);
				// Key entries use the same local password as the store, as written by
				// saveWithNewPassword.
				Key privateKey2 = ks.getKey(alias, getp(SecureClientHelper.KEYSTORE_FILENAME).toCharArray());
				if (cert2 instanceof X509Certificate) {
					cert = (X509Certificate) cert2;
					iopCertList[0] = cert;
					privateKey = (PrivateKey) privateKey2;
					break; 
				}
			}
		}
		return privateKey;
	}
	
	/**
	 * Fetches the device's certificate from the certificate server and saves it in the device keystore.
	 * @param authValues - map whose keys are the names of the fields returned by getAuthenticationFields()
	 * and whose values are user-responses to those fields.  These values are used during
	 * the authentication process.
	 * @return CertificateData 
	 * @throws IOException
	 * @throws SecureClientException 
	 * @throws UnrecoverableKeyException 
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws KeyStoreException 
	 */
	public CertificateData getNewCertificate(Map <String, String> authValues) throws IOException, SecureClientException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
			
		// The temporary password is sent to the server in the login XML and then used to open the
		// returned PKCS12.
		String tmpPKCS12Pwd = getTmpPwd();

		CertificateData cd = getCertificate(
				getDeviceID(application.getApplicationContext()),
				tmpPKCS12Pwd, authValues);

		//delete the existing keystore (if exists) and save the new one
		saveDeviceKeystore(cd.pkcs12, tmpPKCS12Pwd);
		
		setChanged();
		notifyObservers(SecureClientEvent.DEVICE_CERTIFICATE_NEW);
		
		return cd;
	}
	
	
	/**
	 * Gets the device certificate synchronously
	 */
	private CertificateData getCertificate(String deviceID, String pkcs12Pwd, Map <String, String> authValues) throws IOException, SecureClientException {
		//construct the URL
		String url = getCertificateCommand(deviceID, pkcs12Pwd, authValues);
		Debug.LogConfiguration(TAG, "SecureClientHelper.getCertificate URL: "+certificateServerBaseURL);

		//Make the synchronous request and parse response
		HttpReq httpReq = new HttpReq("", url, "", "", "");
		SynchronousHttpRequest synchronousHttpRequest = new SynchronousHttpRequest(httpReq, null);
		byte[] results = synchronousHttpRequest.executeBinary();
	
		if (!synchronousHttpRequest.success()) {
			// The failure message is the response body decoded as UTF-8.
			throw new IOException(new String(results, "UTF-8"));
		}
		// A body starting with '<' but not "<error" still goes on to CertificateData, which
		// rejects it if the layout does not fit.
		if (results.length>0 && results[0]=='<') {
			//if the first byte is <, we know we have not gotten the cert data.
			//If the cert data is binary, the first 4 bytes should be a length, not <.
			//that is likely a <error, so let's treat it that way
			String msg = new String(results, "UTF-8");
			if (msg.startsWith("<error")) {
				throw new SecureClientException(msg);
			}
		}
		return new CertificateData(results);
	}
	
	/*package*/ String getCertificateCommand(String deviceID, String pkcs12Pwd, Map <String, String> authValues) {
		//construct the URL
		Map<String, String> params = new HashMap<String, String>();
		StringBuilder xml = new StringBuilder();
		xml.append("<auth>");
		if (deviceID!=null) { 
			// Every value is XML-escaped because the whole document travels as one URL parameter
			// (loginParams).
			xml.append("<device_id>"+SecureClientHelper.escapeStringForXML(deviceID)+"</device_id>");
		}
		if (pkcs12Pwd!=null) {
			xml.append("<pkcs12_password>"+SecureClientHelper.escapeStringForXML(pkcs12Pwd)+"</pkcs12_password>");
		}	
		if (authValues!=null && !authValues.isEmpty()) {
			Iterator<Map.Entry<String, String>> i = authValues.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> entry = i.next();
				xml.append("<field n=\""+SecureClientHelper.escapeStringForXML(entry.getKey())+"\""+
						" v=\""+SecureClientHelper.escapeStringForXML(entry.getValue())+"\"/>");
			}
		}
		xml.append("</auth>");

		params.put("includeXML", "1");
		params.put("loginParams", xml.toString());
		String urlCommand = constructURL("GetCertificate",params);
		return urlCommand;

	}

	/**
	 * Holds the entire contents of the certificate supplied by Secure Mobile Gateway to the device.
	 */
	public static class CertificateData {
		public String xml;
		public byte [] pkcs12;

		/**
		 * Layout: a 4-byte section count (at least 2), then the PKCS12 as a 4-byte length plus
		 * bytes, then the XML as a 4-byte length plus UTF-8 bytes. All lengths are little-endian,
		 * and sections after the second are ignored.
		 */
		CertificateData(byte [] data) throws SecureClientException {
			if (data != null)  {
				int offset = 0;
				// Each read is bounds-checked first, so a truncated package raises
				// SecureClientException rather than an array index error.
				checkSectionBounds(data, offset, 4);
				int sections = bytes2Int(data, offset);
				if (sections<2) {
					throw new SecureClientException("Incorrect certificate package - expected at least two sections, but only received "+sections);
				}
				offset += 4;
				checkSectionBounds(data, offset, 4);
				int size = bytes2Int(data, offset);
				offset += 4;
				checkSectionBounds(data, offset, size);
				pkcs12 = new byte[size];
				System.arraycopy(data, offset, pkcs12, 0, size);
				
				offset += pkcs12.length;
				//second section.
	
				checkSectionBounds(data, offset, 4);
				size = bytes2Int(data, offset);
				offset += 4;
				checkSectionBounds(data, offset, size);
				try {
					xml = new String(data, offset, size, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, e.getMessage(),e);
				}
			}
		}

		private static void checkSectionBounds(byte [] data, int offset, int size) throws SecureClientException {
			// Comparing size against data.length - offset avoids the int overflow that offset +
			// size could cause. A negative size, as produced by a length with its top byte at 0x80
			// or above, is rejected.
			if (size < 0 || offset < 0 || offset > data.length || size > data.length - offset) {
				throw new SecureClientException("Incorrect certificate package - section of size "+size+" at offset "+offset+" exceeds package length "+data.length);
			}
		}
	}

	/*package*/ static int bytes2Int(byte [] data, int offset) {
		int val = 0;
		if (data != null) {
			int b;
			for (int i = 0; i < 4; i++) {
				b = data[offset + i] & 0xFF; 
				val += (b) << (i * 8);
			}
			
		}
		return val;
	}

	private String constructURL(String action, Map<String,String> parameters) {
		StringBuilder url = new StringBuilder();		
		try {
			// The base URL must be set through init first. UTF-8 is always supported, so the catch
			// is not expected to run.
			url.append(certificateServerBaseURL).append("?action="+URLEncoder.encode(action, "UTF-8"));
			if (parameters != null && !parameters.isEmpty()) {
				// Parameter order follows HashMap iteration and is unspecified.
				Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry<String, String> entry = i.next();
					url.append("&"+URLEncoder.encode(entry.getKey(), "UTF-8")+"="+URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(),e);
		}
		return url.toString();
	}

	/**
	 * Null gives an empty string. Tab, newline and CR become character references so that they
	 * survive XML attribute-value normalization. Example: "a<b" gives "a&lt;b".
	 */
	static String escapeStringForXML(String s) {
		StringBuilder sb = new StringBuilder();
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				if ('<' == ch)
					sb.append("&lt;");
				else if ('>' == ch)
					sb.append("&gt;");
				else if ('&' == ch)
					sb.append("&amp;");
				else if ('\'' == ch)
					sb.append("&apos;");
				else if ('"' == ch)
					sb.append("&quot;");
				else if ('\t' == ch)
					sb.append("&#x09;");
				else if ('\n' == ch)
					sb.append("&#x0A;");
				else if ('\r' == ch)
					sb.append("&#x0D;");
				else
					sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	Certificate get(byte [] certData) throws CertificateException {
		Certificate cert;
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		cert = cf.generateCertificate(new ByteArrayInputStream(certData));
		return cert;
	}
	
	/*
	 * Saves the device keystore using certificate data retrieved from Secure Mobile Gateway.  The keystore is re-encrypted
	 * with the local keystore password and saved into the application's private storage.
	 * If there is already a keystore file, then it is deleted first.
	 * @param pkcs12 - the certificate data retrieved from Secure Mobile Gateway.
	 * @param pkcs12Pwd - the password the certificate data was encrypted with.
	 */
	void saveDeviceKeystore(byte [] pkcs12, String pkcs12Pwd) throws IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {


			File keystoreFile = application.getApplicationContext().getFileStreamPath(KEYSTORE_FILENAME);
			// Deleted before writing so the new store fully replaces the old one.
			if (keystoreFile!=null && keystoreFile.exists()) {
				keystoreFile.delete();
			}
			keystore = null;
			saveWithNewPassword(pkcs12, pkcs12Pwd);
		
	}
	
	/* Load the pkcs12 and generate the device keystore (export it using the local password and save)
     * Only use this method upon successfully retrieving a new certificate
	 */
	private void saveWithNewPassword(byte [] pkcs12, String pkcs12Pwd) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException{
		
		Context context = this.application.getApplicationContext();
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		// The BC provider is required here and in keystore(), so the store type matches when
		// reloaded.
		ks.load(new ByteArrayInputStream(pkcs12), pkcs12Pwd.toCharArray());
		Enumeration<String> aliases = ks.aliases();
		
		char[] newPwd = getp(SecureClientHelper.KEYSTORE_FILENAME.toString()).toCharArray();
		
		// Every entry is re-protected with the local password, so the temporary password is not
		// needed after this.
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Key key = ks.getKey(alias, pkcs12Pwd.toCharArray());
			Certificate [] certs = ks.getCertificateChain(alias);
			ks.setKeyEntry(alias, key, newPwd, certs);
		}
		
		// Written under the same file name that keystore() and hasDeviceCertificate() read.
		FileOutputStream fos = context.openFileOutput(KEYSTORE_FILENAME.toString(),
				Context.MODE_PRIVATE);
				try {
					ks.store(fos, newPwd);
				} finally {
					if (fos!=null) {
						try {
							fos.close();
						} catch (Exception e) { }
					}
				}
		
	}

	/**
	 * Get the password for accessing the local keystores.
	 * @param alias
	 * @return String
	 */
	public String getp(String alias) {
		// Cached statically until deleteDeviceCertificate clears it.
		if (masterKey == null) {
			Key key = application.getKeyManager().getKey("secLink", false);
			if (key == null) {
				// If the MASTER key is lost, also clear the stored device certificate
				if (keystore != null || hasDeviceCertificate(application.getApplicationContext())) {
					Log.d(TAG, "Master key no longer available - device certificate will be purged");
					deleteDeviceCertificate();
				}
				key = application.getKeyManager().getKey("secLink", true);				
			}
			masterKey = Base64.encode(key.getEncoded());
		}
		String result = mix(alias, masterKey);
		// The password is at most 7 characters long.
		if (result.length() > 7)
		{
			result = result.substring(0, 7);
		}
		return result;
	}

	
	/**
	 * Combines two strings. 
	 * 
	 * Iterate through the longer string, adding each character of that string to the 
	 * corresponding position of the shorter string. Wrap around characters in the 
	 * shorter string as needed and map each sum into the 95 printable ASCII characters
	 * starting at the space character.
	 * @param first
	 * @param second
	 * @return String
	 */
	public static String mix(String first, String second)
	{
		
		// Empty or null first returns second unchanged, which may itself be null or empty. When
		// lengths are equal, first counts as the longer string. The result has the longer string's
		// length.
		if (first == null || "".equals(first))
		{
			first = second;
		}
		else if (second != null && !"".equals(second))
		{
			char [] shorter;
			char [] longer;
			if (first.length() < second.length())
			{
				shorter = first.toCharArray();
				longer = second.toCharArray();

			}
			else
			{
				shorter = second.toCharArray();
				longer = first.toCharArray();
			}
			char [] result = new char[longer.length];
			for (int i = 0; i < longer.length; i++)
			{
				
				// Example: mix("ab", "c"). 'a' + 'c' = 97 + 99 = 196; 196 % 95 = 6; 6 + 32 = 38,
				// which is '&'. 'b' + 'c' = 197 becomes '\''. Result: "&'".
				result[i] = getAscii(longer[i] + shorter[i%shorter.length]);
			}
			first = new String(result);
		}
		return first;
	}

	
	/**
	 * Maps a value into the range of the 95 printable ASCII characters, starting at the space character.
	 * @param x
	 */
	private static char getAscii(int x)
	{
		// 95 printable characters from ' ' (32) to '~' (126). Inputs here are non-negative sums of
		// chars, so x % size stays in 0..94.
		int size = '~' - ' ' + 1;
		int adjust = 0x0020 - 0x0000;
		x = x%size;	
		return (char)(x + adjust);
	}
	
	/*
	 * Tries to get the device's unique id from the android.telephony.TelephonyManager.
	 * If it cannot get a unique id, defaults to "android_id";
	 */
	private static final String getDeviceID(Context context) {
		String tmDevice = null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		tmDevice = tm.getDeviceId();

		if (tmDevice == null) {
			// The warning is logged only below Froyo; the fixed fallback string is used on every
			// version.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	            Log.w(TAG, "Android device ID may not be unique or even available:android_id");
	        }
			tmDevice = "android_id";
		}
		return tmDevice;
	}
	
	/**
	 * Value type for a {SecureClientObserver}, these are used for determining the type of
	 * change that occurred to the state of Secure Mobile Gateway.
	 */
	public static enum SecureClientEvent  {
		DEVICE_CERTIFICATE_NEW,
		DEVICE_CERTIFICATE_DELETED,
		TRUSTSTORE_CHANGED;
	}
	
	/**
	 * Observes the state of the SecureClientHelper and client certificates.
	 * 
	 * @see SecureClientHelper#getNewCertificate
	 * @see SecureClientHelper#deleteDeviceCertificate
	 */
	public static abstract class SecureClientObserver implements Observer {
		@Override
		public final void update(Observable observable, Object data) {
			// Only SecureClientEvent values are dispatched; any other payload is logged and
			// dropped.
			if (data instanceof SecureClientEvent) {
				update((SecureClientEvent) data);
			} else {
				Log.e(TAG,"Unknown observer update object: "+data);
			}
		}
		public abstract void update(SecureClientEvent data);
	}
	
	
	public boolean hasDeviceCertificate(Context context) {
		File keystoreFile = context.getFileStreamPath(KEYSTORE_FILENAME);
		return (keystoreFile!=null && keystoreFile.exists());
	}
	
	/**
	 * Deletes the device certificate from the android keystore file...
	 */
	public boolean deleteDeviceCertificate() {
		// Clearing both caches forces the next getp to fetch the key again and the next keystore()
		// call to reload from file.
		keystore = null;
		masterKey = null;
		boolean deleted = deleteKeystore(SecureClientHelper.KEYSTORE_FILENAME);
		// Observers are notified only if a file was actually deleted.
		if (deleted) {
			setChanged();
			notifyObservers(SecureClientEvent.DEVICE_CERTIFICATE_DELETED);
		}
		return deleted;
	}

	public static KeyStore keystore(Context context, char [] pwd) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
		// Once cached, the store is returned as is and pwd is ignored. A missing file returns null
		// without caching, so a later call retries.
		if (keystore==null) {
			keystore = keystore(context, SecureClientHelper.KEYSTORE_FILENAME, "PKCS12", pwd, false);
		}
		return keystore;
	}
	
	/**
	 * Loads the keystore from the given file. If the file does not exist, a new empty keystore
	 * is created only when createIfFilenameNotFound is true; otherwise null is returned.
	 * 
	 * @param context
	 * @param filename
	 * @param storeType
	 * @param pwd
	 * @param createIfFilenameNotFound
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private static KeyStore keystore(Context context, String filename, String storeType, char [] pwd, boolean createIfFilenameNotFound) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
		File storeFile = context.getFileStreamPath(filename);
		KeyStore store = null;
		// IOException from load, for example on a wrong password, propagates to the caller. The
		// stream is closed and the timing logged either way.
		if (storeFile!=null && storeFile.exists()) {
			store = KeyStore.getInstance(storeType, "BC");
			FileInputStream in = context.openFileInput(filename);
			long start = System.currentTimeMillis();

			try {
				store.load(in, pwd);
			} catch (IOException e) {
				throw e;
			} finally {
				Log.i(TAG, "PERFORMANCE loading secure store "+filename+": "+(System.currentTimeMillis() - start));
				try {
					in.close();
				} catch (IOException f) {
					Log.e(TAG, f.getMessage(),f);
				}
			}
		} else if (createIfFilenameNotFound) {
			store = KeyStore.getInstance(storeType, "BC");
			store.load(null, pwd);
		}

		return store;
	}
	
	/**
	 * Delete the keystore
	 * @return boolean - indicating success
	 */
	private boolean deleteKeystore(String keystoreFileName) {
		Context context = application.getApplicationContext();
		File truststoreFile = context.getFileStreamPath(keystoreFileName);	
		boolean delete = false;
		// Returns false when the file does not exist.
		if (truststoreFile!=null) {
			delete = truststoreFile.delete();
			if (delete) Log.d(TAG, "Deleted " + keystoreFileName);		
		}
		return delete;
	}
	
	/**
	 * Signals an error reported by the certificate server.
	 */
	public static class SecureClientException extends Exception {
		private static final long serialVersionUID = 1L;
		SecureClientException(String msg) {
			super(msg);
		}
	}
	
	/** Determines if the given exception should trigger a device certificate renewal request
	 * @param exception
	 * @return
	 */
	public boolean requireDeviceCertificate(Throwable exception) {
		// A hostname verifier failure always qualifies. A handshake failure qualifies only through
		// its cause's message.
		return exception instanceof HttpClientManager.CustomHostnameVerifierException 
				|| (exception instanceof SSLHandshakeException && exception.getCause() != null 
						&& requireDeviceCertificate(exception.getCause().getMessage())); 
	}
	
	/**
	 * Determines if the given error message requires a device certificate to be present.
	 * @param msg
	 * @return
	 */
	public boolean requireDeviceCertificate(String msg) {
		// The message must contain both "SSL" and "14094412".
		return msg != null && msg.indexOf("SSL") > -1 && msg.indexOf("14094412") > -1;
	}
	
	private static String getTmpPwd() {
		// The first 7 characters of a random UUID string are hex digits.
		return (UUID.randomUUID().toString()).substring(0, 7);
	}
}
