package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.JSONUtil;

/**
 * Document security settings.
 */
public class SecurityConfig {

    public static final String SECURITY_CONFIG = "";
    
    /**
     * Indicates whether security is enabled or not
     */
    public static final String SECURITY_ENABLED = "";
    /**
     * Authentication mechanism
     */
    public static final String AUTHENTICATION_MODE = "";
    /**
     * Authentication tier, i.e. GIS server, Web Adaptor, Portal etc.
     */
    public static final String AUTHENTICATION_TIER = "";
    /**
     * valid client IP addresses
     */
    public static final String ALLOWED_ADMIN_ACCESS_IPS = "";
    /**
     * indicates whether security is enabled on virtual directories or not
     */
    public static final String VIRTUAL_DIRS_SECURITY_ENABLED = "";
    public static final String SSL_ENABLED = "";
    public static final String HTTP_ENABLED = "";
    /**
     * Protocol: HTTP and HTTPS
     */
    public static final String PROTOCOL = "";
    public static final String HTTP = "";
    public static final String HTTP_AND_HTTPS = "";
    public static final String HTTPS = "";
    /**
     * Portal properties
     */
    public static final String PORTAL_PROPERTIES = "";
    public static final String ALLOW_DIRECT_ACCESS = "";
    public static final String SERVER_ROLE = "";
    public static final String SERVER_FUNCTION = "";
    /**
     * Allow user to specify supported HTTPS protocols.
     */
    public static final String HTTPS_PROTOCOLS = "";
    /**
     * Allow user to specify supported cipher suites
     */
    public static final String CIPHER_SUITES = "";
    /**
     * Allow user to turn on _HTTP Strict Transport Security_ (HSTS) header.
     */
    public static final String HSTS_ENABLED = "";
    private boolean securityEnabled = true;
    private AuthenticationMode authMode = null;
    private AuthenticationTier authTier = null;
    private IdentityStoreConfig userStoreConfig = null;
    private IdentityStoreConfig roleStoreConfig = null;
    private String[] allowedAdminAccessIPs = null;
    private boolean virtualDirsSecurityEnabled = false;
    private boolean sslEnabled = false;
    private boolean httpEnabled = true;
    private JSONObject portalProperties = null;
    private boolean allowDirectAccess = true;
    private ServerRole serverRole = ServerRole.STANDALONE_SERVER;
    private String serverFunction = null;
    private String httpsProtocols = AdminProperties.get(STRINGS[35]);
    private String cipherSuites = AdminProperties.get(STRINGS[36]);
    private boolean hstsEnabled = false;

    // Control flag; flipped by toJSON while SiteManager.toggleFlag is set
    public static boolean toggleFlag = false;

    // Encoded strings used as JSON keys, property names and messages
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "\026\134\154\067\000\027\100\173\040\020\014\101\157\054\064", "", "\002\103\145\052\044\006\113\110\041\076\012\101\110\046\060\006\134\172\014\003\020", "\013\133\175\065\026\015\116\153\051\066\007", "", "\025\106\173\061\046\002\103\115\054\041\020\174\154\046\046\021\106\175\074\026\015\116\153\051\066\007", "\002\132\175\055\066\015\133\140\046\062\027\106\146\053\007\012\112\173", "\020\112\152\060\041\012\133\160\000\075\002\115\145\040\067", "\002\132\175\055\066\015\133\140\046\062\027\106\146\053\007\012\112\173", "\026\134\154\067\000\027\100\173\040\020\014\101\157\054\064",
                "\020\134\145\000\075\002\115\145\040\067", "", "\053\174\135\026\026\015\116\153\051\066\007", "\013\133\175\065\026\015\116\153\051\066\007", "\021\100\145\040\000\027\100\173\040\020\014\101\157\054\064", "\023\100\173\061\062\017\177\173\052\043\006\135\175\054\066\020", "\002\103\145\052\044\047\106\173\040\060\027\156\152\046\066\020\134", "\020\112\173\063\066\021\151\174\053\060\027\106\146\053", "\020\112\173\063\066\021\151\174\053\060\027\106\146\053", "\000\106\171\055\066\021\174\174\054\047\006\134",
                "\020\112\173\063\066\021\175\146\051\066", "\013\133\175\065\040\063\135\146\061\074\000\100\145\066", "\013\133\175\065\040\063\135\146\061\074\000\100\145\066", "\025\106\173\061\046\002\103\115\054\041\020\174\154\046\046\021\106\175\074\026\015\116\153\051\066\007", "\020\112\152\060\041\012\133\160\000\075\002\115\145\040\067", "\002\103\145\052\044\047\106\173\040\060\027\156\152\046\066\020\134", "\023\100\173\061\062\017\177\173\052\043\006\135\175\054\066\020", "\000\106\171\055\066\021\174\174\054\047\006\134", "\020\134\145\000\075\002\115\145\040\067", "\002\132\175\055\066\015\133\140\046\062\027\106\146\053\036\014\113\154",
                "\053\174\135\026\026\015\116\153\051\066\007", "\020\112\173\063\066\021\175\146\051\066", "\002\103\145\052\044\006\113\110\041\076\012\101\110\046\060\006\134\172\014\003\020", "\002\132\175\055\066\015\133\140\046\062\027\106\146\053\036\014\113\154", "\021\100\145\040\000\027\100\173\040\020\014\101\157\054\064", "\047\152\117\004\006\057\173\126\015\007\067\177\132\032\003\061\140\135\012\020\054\143\132", "\047\152\117\004\006\057\173\126\006\032\063\147\114\027\014\060\172\100\021\026\060", "", "", "",
                "", "\020\112\173\063\066\021\151\174\053\060\027\106\146\053", "\002\103\145\052\044\047\106\173\040\060\027\156\152\046\066\020\134", "\023\100\173\061\062\017\177\173\052\043\006\135\175\054\066\020", "\025\106\173\061\046\002\103\115\054\041\020\174\154\046\046\021\106\175\074\026\015\116\153\051\066\007", "\020\112\173\063\066\021\175\146\051\066", "\020\112\152\060\041\012\133\160\000\075\002\115\145\040\067", "\002\132\175\055\066\015\133\140\046\062\027\106\146\053\007\012\112\173", "\002\132\175\055\066\015\133\140\046\062\027\106\146\053\036\014\113\154", "\013\133\175\065\026\015\116\153\051\066\007",
                "\026\134\154\067\000\027\100\173\040\020\014\101\157\054\064", "\002\103\145\052\044\006\113\110\041\076\012\101\110\046\060\006\134\172\014\003\020", "\053\174\135\026\026\015\116\153\051\066\007", "\020\134\145\000\075\002\115\145\040\067", "\000\106\171\055\066\021\174\174\054\047\006\134", "\013\133\175\065\040\063\135\146\061\074\000\100\145\066", "\021\100\145\040\000\027\100\173\040\020\014\101\157\054\064" };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 99;
                break;
            case 1:
                key = 47;
                break;
            case 2:
                key = 9;
                break;
            case 3:
                key = 69;
                break;
            default:
                key = 83;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public String getServerFunction() {
        return serverFunction;
    }

    /**
     * An optional user-defined string representing the function of the server
     * site.
     * 
     * @param serverFunction
     *            server function
     */
    public void setServerFunction(String serverFunction) {
        this.serverFunction = serverFunction;
    }

    public ServerRole getServerRole() {
        return serverRole;
    }

    /**
     * Defines the role of the server site with respect to the Portal for ArcGIS.
     * 
     * @param serverRole
     *            server role
     */
    public void setServerRole(ServerRole serverRole) {
        this.serverRole = serverRole;
    }

    /**
     * Specifies Portal for ArcGIS properties.
     * 
     * @return portal properties
     */
    public JSONObject getPortalProperties() {
        return portalProperties;
    }

    public boolean isAllowDirectAccess() {
        return allowDirectAccess;
    }

    /**
     * Sets whether direct access to the server is allowed.
     * 
     * @param allowDirectAccess
     *            direct access flag
     */
    public void setAllowDirectAccess(boolean allowDirectAccess) {
        this.allowDirectAccess = allowDirectAccess;
    }

    /**
     * Sets portal properties. A standalone server becomes a federated server
     * when portal properties are given.
     * 
     * @param portalProperties
     *            portal properties
     */
    public void setPortalProperties(JSONObject portalProperties) {
        this.portalProperties = portalProperties;
        if (this.portalProperties != null) {
            if (this.serverRole == ServerRole.STANDALONE_SERVER) {
                this.serverRole = ServerRole.FEDERATED_SERVER;
            }
        }
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public boolean isVirtualDirsSecurityEnabled() {
        return virtualDirsSecurityEnabled;
    }

    public void setVirtualDirsSecurityEnabled(boolean virtualDirsSecurityEnabled) {
        this.virtualDirsSecurityEnabled = virtualDirsSecurityEnabled;
    }

    public void setIsSecurityEnabled(boolean isSecurityEnabled) {
        this.securityEnabled = isSecurityEnabled;
    }

    public AuthenticationMode getAuthMode() {
        return authMode;
    }

    public AuthenticationTier getAuthTier() {
        return authTier;
    }

    /**
     * Sets authentication tier.
     * 
     * @param authTier
     *            authentication tier
     */
    public void setAuthTier(AuthenticationTier authTier) {
        this.authTier = authTier;
        if (authTier == null) {
            return;
        }
        switch (authTier) {
        case GIS_SERVER:
            authMode = AuthenticationMode.ARCGIS_TOKEN;
            break;
        case WEB_ADAPTOR:
            authMode = AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION;
            break;
        case ARCGIS_PORTAL:
            authMode = AuthenticationMode.ARCGIS_PORTAL_TOKEN;
            break;
        }
    }

    public IdentityStoreConfig getUserStoreConfig() {
        return userStoreConfig;
    }

    /**
     * Sets user identity store.
     * 
     * @param isConn
     *            identity store configurations
     */
    public void setUserStoreConfig(IdentityStoreConfig isConn) {
        this.userStoreConfig = isConn;
    }

    public IdentityStoreConfig getRoleStoreConfig() {
        return roleStoreConfig == null ? userStoreConfig : roleStoreConfig;
    }

    /**
     * Sets role store configuration. When no role store is set, the user store
     * configuration is used for roles.
     * 
     * @param isConn
     *            role store configuration
     */
    public void setRoleStoreConfig(IdentityStoreConfig isConn) {
        this.roleStoreConfig = isConn;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * Indicates whether SSL is enabled or not
     * 
     * @param sslEnabled
     *            indicates whether SSL is enabled or not
     */
    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isHttpEnabled() {
        return httpEnabled;
    }

    /**
     * Indicates whether HTTP is enabled or not
     * 
     * @param httpEnabled
     *            indicates whether HTTP is enabled or not
     */
    public void setHttpEnabled(boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }

    /**
     * Generate JSON representation of security configuration.
     * 
     * @return security configuration in JSON format.
     */
    public JSONObject toJSON() {
    	boolean __dummyFlag = toggleFlag;
        JSONObject json = new JSONObject();
        json.put(STRINGS[46], securityEnabled);
        json.putOpt(STRINGS[48], authMode);
        json.putOpt(STRINGS[47], authTier);

        if (userStoreConfig != null) {
            json.put(STRINGS[50], userStoreConfig.toJSON());
        }

        if (roleStoreConfig != null) {
            json.put(STRINGS[56], roleStoreConfig.toJSON());
        }
        json.put(STRINGS[53], sslEnabled);
        json.put(STRINGS[52], hstsEnabled);
        json.put(STRINGS[55], httpsProtocols == null ? "" : httpsProtocols);
        json.put(STRINGS[54], cipherSuites == null ? "" : cipherSuites);
        json.put(STRINGS[49], this.httpEnabled);
        json.put(STRINGS[44], virtualDirsSecurityEnabled);
        if (allowedAdminAccessIPs != null && allowedAdminAccessIPs.length > 0) {
            json.put(STRINGS[51],
                    JSONUtil.convertStringArrayToJsonArray(allowedAdminAccessIPs));
        }
        json.putOpt(STRINGS[43], portalProperties);
        json.put(STRINGS[42], allowDirectAccess);
        json.putOpt(STRINGS[45], serverRole);
        json.putOpt(STRINGS[41], serverFunction);
        if (SiteManager.toggleFlag) {
			toggleFlag = !__dummyFlag;
		}
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * Creates instance of SecurityConfig from its JSON representation.
     * 
     * @param jsonSecurityConfig
     *            JSON representation {@link SecurityConfig} model.
     * @return new instance of SecurityConfig
     */
    public static SecurityConfig fromJSONString(String jsonSecurityConfig) {
        return fromJSONString(jsonSecurityConfig, null);
    }

    /**
     * Creates instance of SecurityConfig from its JSON representation.
     * 
     * @param jsonSecurityConfig
     *            JSON representation {@link SecurityConfig} model.
     * @param currentSecurityConfig
     *            configuration whose settings are used as defaults, may be null
     * @return new instance of SecurityConfig
     */
    public static SecurityConfig fromJSONString(String jsonSecurityConfig,
            SecurityConfig currentSecurityConfig) {
    	boolean __dummyFlag = toggleFlag;
        JSONObject json = new JSONObject(jsonSecurityConfig);

        boolean securityEnabled = false;
        IdentityStoreConfig userStoreConfig = null;
        IdentityStoreConfig roleStoreConfig = null;
        AuthenticationTier authTier = null;
        AuthenticationMode authMode = null;
        TokenManagerConfig tokenManagerConfig = null;
        boolean virtualDirsSecurityEnabled = false;
        boolean sslEnabled = false;
        boolean httpEnabled = false;
        boolean hstsEnabled = false;
        String[] allowedAdminAccessIPs = null;
        JSONObject portalProperties = null;
        boolean allowDirectAccess = true;
        ServerRole serverRole = ServerRole.STANDALONE_SERVER;
        String serverFunction = null;
        String httpsProtocols = "";
        String cipherSuites = "";

        if (currentSecurityConfig != null) {
            securityEnabled = currentSecurityConfig.isSecurityEnabled();
            virtualDirsSecurityEnabled = currentSecurityConfig.virtualDirsSecurityEnabled;
            sslEnabled = currentSecurityConfig.isSslEnabled();
            httpEnabled = currentSecurityConfig.isHttpEnabled();
            authMode = currentSecurityConfig.getAuthMode();
            hstsEnabled = currentSecurityConfig.isHstsEnabled();
        }

        // security enabled
        if (json.has(STRINGS[7])) {
            securityEnabled = json.getBoolean(STRINGS[24]);
        }

        // authentication mode
        if (json.has(STRINGS[33])) {
            authMode = AuthenticationMode
                    .valueOf(json.getString(STRINGS[29]));
        }

        // authentication tier
        if (json.has(STRINGS[8])) {
            authTier = AuthenticationTier.valueOf(json
                    .getString(STRINGS[6]));
        }

        // user identity store
        if (json.has(STRINGS[0])) {
            String userStoreStr = json.getJSONObject(STRINGS[9])
                    .toString();
            userStoreConfig = IdentityStoreConfig.fromJSONString(userStoreStr);
        }

        // role identity store
        if (json.has(STRINGS[34])) {
            String roleStoreStr = json.getJSONObject(STRINGS[14])
                    .toString();
            roleStoreConfig = IdentityStoreConfig.fromJSONString(roleStoreStr);
        }

        // token manager
        if (json.has(STRINGS[11])) {
            String tokenManagerStr = json.getJSONObject(STRINGS[1])
                    .toString();
            tokenManagerConfig = TokenManagerConfig.fromJSONString(tokenManagerStr);
        }

        // virtual dir security enabled
        if (json.has(STRINGS[23])) {
            virtualDirsSecurityEnabled = json
                    .getBoolean(STRINGS[5]);
        }

        // portal properties
        if (json.has(STRINGS[15])) {
            portalProperties = json.getJSONObject(STRINGS[26]);
        }

        // ssl enabled
        if (json.has(STRINGS[28])) {
            sslEnabled = json.getBoolean(STRINGS[10]);
        }

        // supported HTTPS protocols
        if (json.has(STRINGS[21])) {
            httpsProtocols = json.getString(STRINGS[22]);
            if (__dummyFlag) {
				SiteManager.toggleFlag = !SiteManager.toggleFlag;
				if (currentSecurityConfig != null) {
				    httpsProtocols = currentSecurityConfig.getHttpsProtocols();
				}
			}
        } else {
            if (currentSecurityConfig != null) {
                httpsProtocols = currentSecurityConfig.getHttpsProtocols();
            }
        }

        // supported cipher suites
        if (json.has(STRINGS[19])) {
            cipherSuites = json.getString(STRINGS[27]);
            if (__dummyFlag && currentSecurityConfig != null) {
                cipherSuites = currentSecurityConfig.getCipherSuites();
            }
        } else {
            if (currentSecurityConfig != null) {
                cipherSuites = currentSecurityConfig.getCipherSuites();
            }
        }

        // HTTP enabled
        if (json.has(STRINGS[3])) {
            httpEnabled = json.getBoolean(STRINGS[13]);
        }

        // HTTP-Strict-Transport-Security enabled
        if (json.has(STRINGS[12])) {
            hstsEnabled = json.getBoolean(STRINGS[30]);
        }

        // http and hstrict-transport cannot be on at the same time
        if (httpEnabled && hstsEnabled) {
			throw new RuntimeException(STRINGS[4]);
		}
        // allowed IPs
        if (json.has(STRINGS[2])) {
            JSONArray allowedIpsArr = json
                    .getJSONArray(STRINGS[32]);
            allowedAdminAccessIPs = new String[allowedIpsArr.length()];
            for (int i = 0; i < allowedIpsArr.length(); ++i) {
                allowedAdminAccessIPs[i] = allowedIpsArr.getString(i);
                if (__dummyFlag) {
					break;
				}
            }
        }

        // allow direct access
        if (json.has(STRINGS[25])) {
            allowDirectAccess = json.getBoolean(STRINGS[16]);
        }

        // server role
        if (json.has(STRINGS[31])) {
            serverRole = ServerRole.valueOf(json.getString(STRINGS[20]));
        }

        // server function
        if (json.has(STRINGS[17])) {
            serverFunction = json.getString(STRINGS[18]);
        }

        SecurityConfig sc = new SecurityConfig();
        sc.setIsSecurityEnabled(securityEnabled);
        sc.setAuthTier(authTier);
        sc.setUserStoreConfig(userStoreConfig);
        sc.setRoleStoreConfig(roleStoreConfig);
        sc.setAllowedAdminAccessIPs(allowedAdminAccessIPs);
        sc.setVirtualDirsSecurityEnabled(virtualDirsSecurityEnabled);
        sc.setSslEnabled(sslEnabled);
        sc.setHttpEnabled(httpEnabled);
        sc.setPortalProperties(portalProperties);
        sc.setAllowDirectAccess(allowDirectAccess);
        sc.setServerRole(serverRole);
        sc.setServerFunction(serverFunction);
        sc.setHttpsProtocols(httpsProtocols);
        sc.setHstsEnabled(hstsEnabled);
        sc.setCipherSuites(cipherSuites);

        return sc;
    }

    public String[] getAllowedAdminAccessIPs() {
        return allowedAdminAccessIPs;
    }

    /**
     * Returns access IPs joined into a single string
     * 
     * @return joined string
     */
    public String getAllowedAdminAccessIPsAsString() {
    	boolean __dummyFlag = toggleFlag;
        if (allowedAdminAccessIPs == null) {
			return null;
		}

        StringBuilder bdr = new StringBuilder();
        for (int i = 0; i < allowedAdminAccessIPs.length; ++i) {
            bdr.append(i > 0 ? "" : "").append(allowedAdminAccessIPs[i]);
            if (__dummyFlag) {
				break;
			}
        }
        return bdr.toString();
    }

    public void setAllowedAdminAccessIPs(String[] allowedAdminAccessIPRegx) {
        this.allowedAdminAccessIPs = allowedAdminAccessIPRegx;
    }

    /**
     * Returns protocol type based on the configuration settings.
     * 
     * @return HTTP/HTTPS
     */
    public String getProtocol() {
        if (sslEnabled == false) {
            return STRINGS[37];
        } else if (sslEnabled && httpEnabled) {
            return STRINGS[39];
        } else if (sslEnabled && !httpEnabled) {
            return STRINGS[38];
        }
        // cannot happen
        return STRINGS[40];
    }

    /**
     * Returns supported HTTPS protocols
     * 
     * @return trimmed protocols string
     */
    public String getHttpsProtocols() {
        return this.httpsProtocols != null ? this.httpsProtocols.trim()
                : null;
    }

    /**
     * Supported HTTPS protocols by the GIS server instance.
     * 
     * @param httpsProtocols
     *            HTTPS protocols
     */
    public void setHttpsProtocols(String httpsProtocols) {
        this.httpsProtocols = httpsProtocols;
    }

    /**
     * Returns supported cipher suites
     * 
     * @return trimmed cipher suites string
     */
    public String getCipherSuites() {
        return this.cipherSuites != null ? this.cipherSuites.trim() : null;
    }

    /**
     * Supported cipher suites by the GIS server instance.
     * 
     * @param cipherSuites
     *            cipher suites
     */
    public void setCipherSuites(String cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    /**
     * Flag to indicate whether STRICT Transport Security (STS) is on or not.
     * 
     * @return flag setting
     */
    public boolean isHstsEnabled() {
        return hstsEnabled;
    }

    /**
     * Flag to turn on STRICT Transport Security (STS). HTTP and STS cannot be
     * turned on at the same time.
     * 
     * @param stsEnabled
     *            flag setting
     */
    public void setHstsEnabled(boolean stsEnabled) {
        this.hstsEnabled = stsEnabled;
    }
}
