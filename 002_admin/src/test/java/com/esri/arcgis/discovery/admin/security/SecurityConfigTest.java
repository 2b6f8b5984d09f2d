/*
 * Checks that a SecurityConfig with every setting filled in survives toString followed by
 * fromJSONString, and that parsing refuses a document that turns on both plain HTTP and HSTS. The
 * round trip compares the two JSON forms with similar, so key order does not matter.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.json.JSONObject;

class SecurityConfigTest {

    @Test
    void settingsSurviveJsonAndBack() {
        SecurityConfig config = new SecurityConfig();
        config.setIsSecurityEnabled(true);
        config.setAuthTier(AuthenticationTier.WEB_ADAPTOR);
        config.setUserStoreConfig(IdentityStoreConfig.fromJSONString("{\"type\":\"WINDOWS\"}"));
        config.setRoleStoreConfig(IdentityStoreConfig.fromJSONString("{\"type\":\"BUILTIN\"}"));
        config.setAllowedAdminAccessIPs(new String[] { "10.0.0.1", "10.0.0.2" });
        config.setVirtualDirsSecurityEnabled(true);
        config.setSslEnabled(true);
        config.setHttpEnabled(false);
        config.setHstsEnabled(true);
        config.setHttpsProtocols("TLSv1.3");
        config.setCipherSuites("TLS_AES_256_GCM_SHA384");
        config.setAllowDirectAccess(false);
        config.setServerFunction("imagery");
        config.setPortalProperties(new JSONObject("{\"portalUrl\":\"https://portal.example/arcgis\"}"));

        SecurityConfig back = SecurityConfig.fromJSONString(config.toString());
        // The reparsed config is the failure message, so a mismatch shows which setting was lost.
        assertTrue(config.toJSON().similar(back.toJSON()), back.toString());
        // The mode is never set directly: the test expects it to follow from the WEB_ADAPTOR tier
        // after reparsing.
        assertEquals(AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION, back.getAuthMode());
        assertArrayEquals(new String[] { "10.0.0.1", "10.0.0.2" }, back.getAllowedAdminAccessIPs());
    }

    @Test
    void httpAndStrictTransportSecurityAreRefusedTogether() {
        // Only RuntimeException is required, so any unchecked failure raised during parsing
        // passes.
        assertThrows(RuntimeException.class,
                () -> SecurityConfig.fromJSONString("{\"httpEnabled\":true,\"HSTSEnabled\":true}"));
    }
}
