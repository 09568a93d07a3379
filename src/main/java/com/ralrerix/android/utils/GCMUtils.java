/*
 * Registers or unregisters this device's GCM token with the server for one project and user. A
 * SharedPreferences flag records whether the token is currently registered, so redundant calls are
 * skipped. sendTokenToServer checks and updates that flag. doSendToken fetches the token and posts
 * an XML API command that buildXMLCommand builds. The server's reply decides success.
 * isVersion107OrAbove parses a four-part version string and is independent of the rest.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.utils.logging.MLog;
import com.ralrerix.android.websdk.R;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GCMUtils {
    public static final String TOKEN_SENT_TO_SERVER = "tokenSentToServer:";
    /**
     * Success is decided by exact string equality with this text. Any difference in attributes,
     * order or whitespace in the reply counts as failure.
     */
    public static final String TOKEN_SENT_RESPONSE =
            "<xmlAPIResponse status=\"0\" mid=\"00000000000000000000000000000000\"><address id=\"00000000000000000000000000000000\"/></xmlAPIResponse>";

    private static final String LOG_TAG = "GCMUtils";

    public static boolean sendTokenToServer(Context context, SharedPreferences sharedPreferences, String uri, String projectID, String user, String sessionState, boolean unregister) {
        // There is one flag per project and user, e.g. project P1 and user u1 give
        // tokenSentToServer:P1:u1. A missing flag reads as false.
        String key = GCMUtils.getTokenSentKey(projectID, user);
        boolean status = sharedPreferences.getBoolean(key, false);
        boolean ret = true;
        // A request that would not change the state returns false without contacting the server:
        // registering when already registered, or unregistering when not registered.
        if (unregister) { // Unregister operation
            if (!status) {
                return false;
            }
        } else { // Register operation
            if (status) {
                return false;
            }
        }
        // A null response, as when the token cannot be fetched, never equals the expected text and
        // so counts as a failure.
        String response = doSendToken(context, uri, projectID, sessionState, unregister);
        if (TOKEN_SENT_RESPONSE.equals(response)) {
            MLog.i(LOG_TAG, (unregister ? "unregistration" : "registration") + " succeeded");
            if (unregister) {
                // The flag changes only after a confirmed reply. A failed call leaves it
                // unchanged, so a later call retries.
                sharedPreferences.edit().putBoolean(key, false).apply();
            } else {
                sharedPreferences.edit().putBoolean(key, true).apply();
            }
        } else {
            MLog.e(LOG_TAG, (unregister ? "unregistration" : "registration") + " failed, server response: "+response);
            ret = false;
        }

        return ret;
    }

    public static String doSendToken(Context context, String uri, String projectID, String sessionState, boolean unregister) {
        InstanceID instanceID = InstanceID.getInstance(context);
        String token = null;
        try {
            // Gets the token for the sender ID from resources with scope GCM. This call blocks on
            // the network.
            token = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId),
                    "GCM", null) ;
            Log.i(LOG_TAG, "get GCM token succeeded");
        } catch (IOException e) {
            Log.e(LOG_TAG, "failed to get GCM token", e);
            return null;
        }

        HttpReq registerDevice = new HttpReq("", uri, "", "", "");
        registerDevice.addParam("taskId", "invokeXMLAPI");
        registerDevice.addParam("sessionState", sessionState);
        String xmlCommand = GCMUtils.buildXMLCommand(context, projectID, token, unregister);
        registerDevice.addParam("xmlCommand", xmlCommand);
        registerDevice.addParam("resultFlags", "1");

        SynchronousHttpRequest shr = new SynchronousHttpRequest(registerDevice, null);
        // The reply string from execute is returned as is for sendTokenToServer to compare.
        String res = shr.execute();
        return res;
    }

    public static String buildXMLCommand(Context context, String projectID, String token, boolean unregister) {
        DocumentBuilder icBuilder = null;
        try {
            icBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
        }
        Document doc = icBuilder.newDocument();
        // Builds the nesting st > sst > st > cmd > save_address > address_info. address_info holds
        // an mi > in > oi chain and an address element with a device child.
        Element root = doc.createElement("st");
        doc.appendChild(root);
        Element sst = doc.createElement("sst");
        root.appendChild(sst);
        Element st = doc.createElement("st");
        sst.appendChild(st);
        Element cmd = doc.createElement("cmd");
        st.appendChild(cmd);
        Element saveAddress = doc.createElement("save_address");
        saveAddress.setAttribute("sid", "{&SESSIONID}");
        if (unregister) {
            // remove is set only for unregistration. Registration sends the same structure without
            // it.
            saveAddress.setAttribute("remove", "1");
        }
        saveAddress.setAttribute("mobile_app_id", context.getPackageName());
        cmd.appendChild(saveAddress);
        Element addressInfo = doc.createElement("address_info");
        saveAddress.appendChild(addressInfo);
        Element mi = doc.createElement("mi");
        addressInfo.appendChild(mi);
        Element in = doc.createElement("in");
        mi.appendChild(in);
        Element oi = doc.createElement("oi");
        in.appendChild(oi);
        oi.setAttribute("id", "1");
        oi.setAttribute("did", "Android");
        oi.setAttribute("des", "Android Client");
        oi.setAttribute("n", "Android");
        oi.setAttribute("ab", "");
        oi.setAttribute("icp", "");
        oi.setAttribute("tp", "512");
        oi.setAttribute("stp", "512");
        oi.setAttribute("acg", "255");
        oi.setAttribute("sta", "");
        oi.setAttribute("hid", "0");
        oi.setAttribute("mf", "1");
        Element address = doc.createElement("address");
        address.setAttribute("address_name", "android Device Token");
        // The token and project ID are joined with '_', e.g. token abc and project P1 give abc_P1.
        address.setAttribute("address_value", token + "_" + projectID);
        address.setAttribute("isd", "-1");
        address.setAttribute("des", "");
        addressInfo.appendChild(address);
        Element device = doc.createElement("device");
        device.setAttribute("rfd", "1");
        address.appendChild(device);

        Transformer transformer = null;
        try {
            transformer = TransformerFactory.newInstance().newTransformer();
            // The command is serialized without an <?xml ...?> declaration before it is passed as
            // a request parameter.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        } catch (TransformerConfigurationException e) {
        }
        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(doc);
        try {
            transformer.transform(source, result);
        } catch (TransformerException e) {
        }

        // The StringWriter inside the result holds the serialized XML.
        return result.getWriter().toString();
    }

    public static String getTokenSentKey(String projectID, String user) {
        return TOKEN_SENT_TO_SERVER+projectID+":"+user;
    }

    public static boolean isVersion107OrAbove(String version) {
        boolean ret = false;
        if (version != null) {
            String[] subVersions = version.split("\\.");
            // Exactly four dot-separated parts are required, so 10.7 or 10.7.1 return false.
            if (subVersions.length == 4) {
                try {
                    // Take care of major and release version only
                    int mainVersion = Integer.valueOf(subVersions[0]);
                    int releaseVersion = Integer.valueOf(subVersions[1]);
                    if (mainVersion > 10 || (mainVersion == 10 && releaseVersion >= 7)) {
                        ret = true;
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return ret;
    }
}
