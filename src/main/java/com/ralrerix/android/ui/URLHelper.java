package com.ralrerix.android.ui;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.ralrerix.android.model.ElementHelper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class URLHelper {
	/**
	 * The original string, kept for building Intents and for parsing again in processGroupBy().
	 */
	String url;

	public enum URLType {
		URLTypeUnknown,
		URLTypeExecuteRSD,
		URLTypeHTTP,
		URLTypeInfoWindow,
		URLTypeEmail,
		URLTypeTel,
		URLTypeSMS,
		URLTypeRefresh,
		URLTypeSwitchLayout,
		URLTypeSwitchGrouping,
		URLTypeRepromtOrFilter,
		URLTypeAnnotation,
		URLTypeShare,
		URLTypeGoSetting,
		URLTypeStatus,
		URLTypeHelp,
		URLTypeToPreviousDocument,
		URLTypeSubscription,
		URLTypeHomeScreen,
		URLTypeSharedLibrary,
		URLTypePendingTransaction,
		URLTypeInfoMenu,
		URLTypePanelStackSelector,
		URLTYPELogout,
        URLTypeOffline
	};

	/**
	 * Stays null until parseLinkDrill() or processGroupBy() runs; every read of it depends on
	 * that.
	 */
	Map<String,String> parameters;
	
	/**
	 * Stays Unknown when no branch of the constructor or parseLinkDrill() assigns a type.
	 */
	URLType type = URLType.URLTypeUnknown;

	public static final String ATTRIBUTE_ID = "a";
	public static final String ELEMENT_ID = "e";
	
	/**
	 * A string containing this marker skips the URL test, even when it is a well-formed http
	 * address.
	 */
	static final String MSTR_INDICATOR = "Main.aspx?";
	
	public static final String PANELSTACK_KEY = "psKey";
	public static final String PANELSTACK_NAME = "psName";
	/**
	 * Escaped because String.split takes a regex; an unescaped "|" would split between every
	 * character.
	 */
	public static final String PANELSTACK_SELECTOR_SEPERATOR = "\\|";
	public static final String PANEL_KEY = "pKey";
	public static final String PANEL_NAME = "pName";
    public static final String SPACE_INDICATOR = "%20";
    public static final String SPACE = " ";
	
	public URLHelper(String urlString) {
		url = urlString;
		
		boolean isURL = true;
		
		if (urlString.contains(MSTR_INDICATOR))
		{
			isURL = false;
		}
		else {
			// determine whether it's a url
			try {
				// Built only to test parsing; the object is thrown away and parseURL() builds it
				// again.
				new URL(urlString);
			} catch (MalformedURLException e) {
				isURL = false;
			}
		}
		
		if (isURL) {
			parseURL();
		}
		else if(urlString.startsWith("mailto")) {
			type = URLType.URLTypeEmail;
		}
		else if(urlString.startsWith("tel")) {
			type = URLType.URLTypeTel;
		}
		else if(urlString.startsWith("sms")) {
			type = URLType.URLTypeSMS;
		}
		else if(urlString.equalsIgnoreCase("mstr://pr")) {
			type = URLType.URLTypeRepromtOrFilter;
		}
		else if(urlString.equalsIgnoreCase("mstr://gb") || urlString.startsWith("mstr://gb")) {
			type = URLType.URLTypeSwitchGrouping;
		}
		else {
			parseLinkDrill();
		}
	}
	
	public Intent processEmailLink()
	{
		MailTo mt = MailTo.parse(url);		
		Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        String to = mt.getTo();
        if(to != null)
        {
        	String[] toList = to.split(",");
        	i.putExtra(Intent.EXTRA_EMAIL  , toList);
        }
        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        String cc = mt.getCc();
        if(cc != null)
        {
        	String[] ccList = cc.split(",");
        	i.putExtra(Intent.EXTRA_CC, ccList);
        }
        i.putExtra(Intent.EXTRA_TEXT   , mt.getBody());
        return i;
	}
	
	/**
	 * The tel, SMS and third-party helpers all build the same ACTION_VIEW Intent from the raw
	 * string; the system resolves the handler from the URI scheme.
	 */
	public Intent processTelLink()
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return i;
	}
	
	public Intent processSMSLink()
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return i;
	}
	
	public Intent process3rdPartyLink()
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return i;
	}
	
	/**
	 * Only http and https set a type; other protocols such as ftp leave it Unknown.
	 */
	private void parseURL()
	{
		try {
			URL u = new URL(url);
			String proto = u.getProtocol();
			if (proto.equals("http") || proto.equals("https")) {
				type = URLType.URLTypeHTTP;				
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Without a '?', indexOf returns -1 and substring(0) treats the whole string as the query. An
	 * "evt" value that is missing or not listed leaves the type Unknown.
	 */
	private void parseLinkDrill()
	{
		int questionLocation = url.indexOf('?');
		String query = url.substring(questionLocation+1);
		
		analyzeParameters(query);
		
		if(parameters.size() > 0)
		{
			String evtNumber = parameters.get("evt");
			if (evtNumber != null)
			{
				if (evtNumber.equalsIgnoreCase("2048500"))
				{
					type = URLType.URLTypeInfoWindow;
				}
				else if (evtNumber.equalsIgnoreCase("2048001") || evtNumber.equalsIgnoreCase("4001"))
				{
					type = URLType.URLTypeExecuteRSD;
				}
				else if (evtNumber.equalsIgnoreCase("2048030"))
				{
					type = URLType.URLTypeRefresh;
				}	
				else if (evtNumber.equalsIgnoreCase("4002"))
				{
					type = URLType.URLTypeSwitchLayout;
				}
				else if (evtNumber.equalsIgnoreCase("3175"))
				{
					type = URLType.URLTypeAnnotation;
				}
				else if (evtNumber.equalsIgnoreCase("3037"))
				{
					type = URLType.URLTypeShare;
				}	
                else if(evtNumber.equals("3988"))
                {
                    type = URLType.URLTypeOffline;
                }
				else if (evtNumber.equals("3999"))
				{
					type = URLType.URLTypeGoSetting;
				}	
				else if (evtNumber.equals("3998"))
				{
					type = URLType.URLTypeStatus;
				}	
				else if (evtNumber.equals("3994"))
				{
					type = URLType.URLTypeHelp;
				}	
				else if (evtNumber.equals("3124"))
				{
					type = URLType.URLTypeToPreviousDocument;
				}
				else if (evtNumber.equals("3997"))
				{
					type = URLType.URLTypeSubscription;
				}	
				else if (evtNumber.equals("3995"))
				{
					type = URLType.URLTypeHomeScreen;
				}	
				else if (evtNumber.equals("3996"))
				{
					type = URLType.URLTypeSharedLibrary;
				}
				else if (evtNumber.equals("4003"))
				{
					type = URLType.URLTypePendingTransaction;
				}		
	            else if (evtNumber.equals("3989"))
	            {
	                type = URLType.URLTypeInfoMenu;
	            }
                else if (evtNumber.equals("2048076"))
                {
                    type = URLType.URLTypePanelStackSelector;
                }  
                else if (evtNumber.equals("4000"))
                {
                    type = URLType.URLTYPELogout;
                }  
			}
		}
		
	}
	
	/**
	 * Replaces the map on every call. Only pieces with exactly one '=' are kept, and values are
	 * not URL-decoded. For "a=1&flag&b=x=y&c=" only a=1 survives, because split drops the trailing
	 * empty string of "c=". With a repeated key, the last value wins.
	 */
	private void analyzeParameters(String query)
	{
		String[] pairs = query.split("&");
		parameters = new HashMap<String,String>();
		
		for(String s : pairs)
		{
			String[] curPairArray = s.split("=");
			if(curPairArray.length == 2)
			{
				parameters.put(curPairArray[0], curPairArray[1]);
			}
		}
	}
	
	/**
	 * Returns null when the link had no panelName parameter.
	 */
	public String processInfoWindow()
	{
		return parameters.get("panelName");
	}
	
	/**
	 * Parses the query again, so it works even for group-by links, which never reach
	 * parseLinkDrill(). The element id is kept only when ElementHelper.reduceElementID turns it
	 * into a non-empty string. The attribute id is kept as given.
	 */
	public HashMap<String,String> processGroupBy()
	{
		int questionLocation = url.indexOf('?');
		String query = url.substring(questionLocation+1);
		
		analyzeParameters(query);
		
		HashMap<String,String> groupByParams = new HashMap<String,String>();
		if (parameters.containsKey(ATTRIBUTE_ID))
		{
			String attID = parameters.get(ATTRIBUTE_ID);
			groupByParams.put(ATTRIBUTE_ID, attID);
			if (parameters.containsKey(ELEMENT_ID))
			{
				String elemID = parameters.get(ELEMENT_ID);
				if (elemID != null && ! elemID.isEmpty())
				{
					String reducedElemID = ElementHelper.reduceElementID(elemID);
					if (reducedElemID != null && ! reducedElemID.isEmpty())
					{
						groupByParams.put(ELEMENT_ID, reducedElemID);
					}
				}
			}
		}
		
		return groupByParams;
	}
	
	/**
	 * For both stack and panel, the key takes priority over the name. Only panel names have "%20"
	 * turned into spaces, so "pName=Sales%20Q1|Costs" yields ["Sales Q1", "Costs"].
	 */
	public HashMap<String,String[]> processPanelStackSelector()
	{
	    HashMap<String,String[]> selectorParams = new HashMap<String,String[]>();
	    
	    if (parameters.containsKey(PANELSTACK_KEY))
	    {
	        String[] psKeys = parameters.get(PANELSTACK_KEY).split(PANELSTACK_SELECTOR_SEPERATOR);
	        selectorParams.put(PANELSTACK_KEY, psKeys);
	    }
	    else if (parameters.containsKey(PANELSTACK_NAME))
        {
            String[] psNames = parameters.get(PANELSTACK_NAME).split(PANELSTACK_SELECTOR_SEPERATOR);
            selectorParams.put(PANELSTACK_NAME, psNames);
        }
	    
	    if (parameters.containsKey(PANEL_KEY))
        {
            String[] panelKeys = parameters.get(PANEL_KEY).split(PANELSTACK_SELECTOR_SEPERATOR);
            selectorParams.put(PANEL_KEY, panelKeys);
        }
        else if (parameters.containsKey(PANEL_NAME))
        {
            String[] panelNames = parameters.get(PANEL_NAME).replace(SPACE_INDICATOR, SPACE).split(PANELSTACK_SELECTOR_SEPERATOR);
            selectorParams.put(PANEL_NAME, panelNames);
        }
	    
	    return selectorParams;
	}

	public URLType getType() {
		return type;
	}

	public void setType(URLType type) {
		this.type = type;
	}
	
	/**
	 * Returned as it appears in the query, with no URL decoding.
	 */
	public String getShareSubject() {
		return parameters.get("emailSubject");
	}

	/**
	 * True only when useCache is exactly "0"; a missing key or any other value keeps the cached
	 * result.
	 */
	public boolean needFresh()
	{
		boolean fresh = false;

		if (parameters.containsKey("useCache")) {
			String useCache = parameters.get("useCache");
			if ("0".equals(useCache)) {
				fresh = true;
			}
		}

		return fresh;
	}

    /**
     * Every type not listed here, including SMS and Tel, counts as usable offline.
     */
    public boolean isLinkTypeWorkInOfflineMode()
    {
        return !(type == URLType.URLTypeEmail           // Email Link
                 || type == URLType.URLTypeHTTP          // HTTP Link
                 || type == URLType.URLTypeExecuteRSD    // RSD Link
                 || type == URLType.URLTypeRefresh       // Refresh
                 || type == URLType.URLTypeShare         // Share
                 || type == URLType.URLTypeUnknown       // Unknown Link
                 || type == URLType.URLTYPELogout);      // Logout
    }
    
    public static String trimDefaultPort(String url){
        if (url != null && !url.equals("")) {
            try {
                URI mURI = new URI(url);
                if ("http".equals(mURI.getScheme()) && mURI.getPort() == 80) {
                    url = url.replace(":80", "");
                } else if ("https".equals(mURI.getScheme()) && mURI.getPort() == 443) {
                    url = url.replace(":443", "");
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return url;
    }
    
    public static String checkURLInApp(String url){
        if (url != null && url.length() >= 8 && url.indexOf("?") != -1) {
            String str = url.substring(url.indexOf("?") + 1);
            String result = null;
            
            if (str != null) {
                String[] sArr = str.split("&");
                
                for (int i = 0; i < sArr.length; i++) {
                    if ("inapp=1".equalsIgnoreCase(sArr[i])) {
                        if (sArr.length == 1) {
                            result = url.substring(0, url.indexOf("?"));
                        } else {
                            // start walks past each earlier pair plus its '&' to reach the index
                            // where the matched pair begins.
                            int start = url.indexOf("?") + 1;
                            for (int k = 0; k < i; k++) {
                                start += sArr[k].length() + 1;
                            }
                            if (i == 0) {
                                result = url.substring(0, start) + url.substring(start + sArr[i].length() + 1);
                            } else {
                                result = url.substring(0, start - 1) + url.substring(start + sArr[i].length());
                            }
                        }
                        break;
                    }
                }
                
            }
            
            return result;
        }
        return null;
      
    }
}
