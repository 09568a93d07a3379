/*
 * Builds MobileConfig objects from compact JSON and checks the server URLs, the choice of
 * credentials, and that an unparsable update leaves the configuration as it was.
 */
package com.ralrerix.android.model.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileServerSettingsTest {

    /**
     * Wraps the server list in a configuration whose shared default credentials (wsdc) use the
     * login "shared", so tests can tell them from a server's own wsc.
     */
    private static MobileServerSettings[] servers(String wsl) {
        return new MobileConfig("{taskServletName:'taskProc',cty:{wsdc:{lo:'shared',ps:'s',am:2},wsl:" + wsl + "}}")
                .getServerList();
    }

    @Test
    public void serverUrlFollowsRequestAndServerType() {
        MobileServerSettings[] s = servers("[{nm:'127.0.0.1',po:8080,pt:'/Mobile/',ty:0,rt:0},"
                + "{nm:'localhost',po:8443,pt:'Mobile',ty:1,rt:1},{nm:'localhost',po:8081,pt:'',ty:0,rt:0}]");
        // The first entry (ty 0, rt 0) gives http and servlet/taskProc, the second (ty 1, rt 1)
        // https and asp/taskProc.aspx. true asks for the base URL only. Slashes around pt are
        // normalised to one leading slash, and an empty pt leaves just host and port.
        assertEquals("http://127.0.0.1:8080/Mobile", s[0].getServerUrl(true));
        assertEquals("http://127.0.0.1:8080/Mobile/servlet/taskProc", s[0].getServerUrl(false));
        assertEquals("https://localhost:8443/Mobile", s[1].getServerUrl(true));
        assertEquals("https://localhost:8443/Mobile/asp/taskProc.aspx", s[1].getServerUrl(false));
        assertEquals("http://localhost:8081", s[2].getServerUrl(true));
        assertEquals("http://localhost:8081/servlet/taskProc", s[2].getServerUrl(false));
    }

    @Test
    public void credentialsComeFromServerOrSharedDefaults() {
        MobileServerSettings[] s = servers("[{nm:'a',udc:false,wsc:{lo:'own',ps:'o',am:2}},"
                + "{nm:'b',udc:true,wsc:{lo:'own',ps:'o',am:2}}]");
        // With udc true, getCredentials returns the shared defaults while getRawCredentials still
        // returns the server's own.
        assertEquals("own", s[0].getCredentials().getUid());
        assertEquals("shared", s[1].getCredentials().getUid());
        assertEquals("own", s[1].getRawCredentials().getUid());
    }

    @Test
    public void aNewConfigurationThatDoesNotParseKeepsTheCurrentOne() {
        MobileConfig config = new MobileConfig("{taskServletName:'taskProc',cty:{wsl:[{nm:'127.0.0.1',po:8080}]}}");
        String current = config.toString();
        // An HTML error page given as the new configuration leaves the toString output unchanged.
        config.applyNewConfig("<html>Service unavailable</html>");
        assertEquals(current, config.toString());
    }
}
