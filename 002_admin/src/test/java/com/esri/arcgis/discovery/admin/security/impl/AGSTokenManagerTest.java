/*
 * Starts a node agent on an emptied home directory and exercises the site's admin token manager. A
 * token bound to a referer validates only for a matching referer. A token built with the manager's
 * own encrypt but carrying a past time is reported expired, and one encrypted under another key is
 * reported invalid. An admin token from AdminTokenUtil validates to the site key as its user name.
 * The agent is stopped in finally so it never outlives the test.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

class AGSTokenManagerTest {

    /**
     * Builds request parameters with a fixed loopback address, no forwarded-for header and the
     * given referer, so only the referer differs between calls.
     */
    static RequestParams from(String referer) {
        return new RequestParams() {
            public String getRemoteIPAddr() { return "127.0.0.1"; }
            public String getxForwardedFor() { return null; }
            public String getReferer() { return referer; }
        };
    }

    @Test
    void theSiteIssuesTokensThatValidateAndRefusesExpiredAndForgedOnes() throws Exception {
        // Removing the home directory first means no state from an earlier run is present when the
        // agent starts.
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            SiteManager site = SiteManager.getInstance();
            TokenManager tokens = site.getAdminTokenManager();
            TokenParams params = new TokenParams();
            params.setUsername("alice");
            params.setClient("referer");
            params.setId("https://app.example");
            params.setExpires("30");
            String token = tokens.generateToken(params).getTokenString();
            // The token was issued for an id of scheme and host only. A referer with a path under
            // that id is expected to pass, while a different host on the next line must be
            // refused.
            assertEquals("alice", tokens.validateToken(token, from("https://app.example/map")).getUsername());
            assertThrows(InvalidTokenException.class, () -> tokens.validateToken(token, from("https://other.example")));

            // The plain token text here is user, a hash sign, milliseconds since the epoch and a
            // trailing hash sign. The later value is one minute ahead and feeds only the forged
            // token.
            String later = "alice#" + (System.currentTimeMillis() + 60000) + "#";
            String expired = tokens.encrypt("alice#" + (System.currentTimeMillis() - 1000) + "#");
            // The token carries no referer, so null request parameters are enough to reach the
            // expiry check.
            assertThrows(ExpiredTokenException.class, () -> tokens.validateToken(expired, null));
            String forged = new AESCryptographer("not the site key").encrypt(later);
            // assertThrows accepts subtypes, so the outer comparison of classes pins the failure
            // to exactly InvalidTokenException.
            assertEquals(InvalidTokenException.class,
                    assertThrows(InvalidTokenException.class, () -> tokens.validateToken(forged, null)).getClass());

            // The admin token is checked with a referer whose path ends in ADMIN_REFERER, and its
            // user name must equal the site key.
            String admin = AdminTokenUtil.generateAdminToken(site.getConfigStore());
            assertEquals(site.getConfigStore().getSiteKey(),
                    tokens.validateToken(admin, from("http://host/" + AdminTokenUtil.ADMIN_REFERER)).getUsername());
        } finally {
            agent.stop();
        }
    }
}
