package com.esri.arcgis.discovery.filters;

import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * An instance of this class acts as the Container's web-app Filter Class for performing Basic
 * Auth. It initializes by reading a password from a key file. Then during runtime when a request for
 * a resource is made by a client, it validates the provided userName/password Basic Auth header
 * information against that password. If supplied Basic Auth information is valid then it lets the
 * request do what it intends, else it responds back with Error 401 (Unauthorized).
 */
public class BasicAuthFilter implements Filter {
    /**
     * Encoded string table, decoded once when the class is loaded.
     */
    private static final String[] STRINGS;

    static {
        final String[] encoded = { "", "", "\140\161\133\064\001\102\122\144\174\056\103\117\157\170\064\122", "\166\123\170\161\057\105\117\166\170\064\136\111\142", "\126\102\141\160\056",
                "\165\107\177\160\043\027\124\151\170\054\132\033\056\130\062\124\141\105\112\142", "", "", "", "", "", "\124\111\142\177", "\103\111\141\172\041\103",
                "\030\100\176\170\055\122\121\143\153\053", "\125\107\177\160\043\126\123\170\161\156\134\103\165", "\030\100\176\170\055\122\121\143\153\053\030", "\142\162\112\064\170", "\105\123\142\155\051\132\103", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    private final String  realmName;
    private final String  authScheme = STRINGS[1];

    /**
     * The password read from the key file.
     */
    private String        password   = "";

    /**
     * Constructor.
     */
    public BasicAuthFilter() {
        realmName = STRINGS[0];
    }

    /**
     * Decodes an entry of the string table by XOR-ing each char with a rotating key.
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {

        final String sFilterClassLocation = BasicAuthFilter.class.getProtectionDomain().getCodeSource().getLocation()
                .getPath();

        String sUrlDecoded = "";
        try {
            sUrlDecoded = URLDecoder.decode(sFilterClassLocation, STRINGS[16]);
        } catch (UnsupportedEncodingException ignored) {
            sUrlDecoded = sFilterClassLocation;
        }

        String sKeyFileFullPath = "";
        try {
            if (OSUtil.isWindows()) {
                sKeyFileFullPath = sUrlDecoded + STRINGS[10] + File.separator + STRINGS[7] + File.separator
                        + STRINGS[6] + File.separator + STRINGS[8] + File.separator + STRINGS[18]
                        + File.separator + STRINGS[19] + File.separator + STRINGS[9];
            } else {
                final int sEmbeddedJarIndex = sUrlDecoded.lastIndexOf(STRINGS[15]);
                sKeyFileFullPath = sUrlDecoded.substring(0, sEmbeddedJarIndex) + STRINGS[13] + File.separator
                        + STRINGS[17] + File.separator + STRINGS[12] + File.separator + STRINGS[11]
                        + File.separator + STRINGS[14];
            }
            password = KeyUtil.readAndDecryptKey(sKeyFileFullPath);
        } catch (Exception ignored) {
            // no password
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse,
     * javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
            throws IOException,
            ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;
        boolean isAuthGranted = false;

        final String authHeaderVal = request.getHeader(STRINGS[3]);
        if (authHeaderVal != null) {
            final int idx = authHeaderVal.indexOf(' ');
            if (idx > 0) {
                final String userNameAndPasswordBase64Encoded = authHeaderVal.substring(idx);
                final String userNameAndPassword = new String(Base64.decodeBase64(userNameAndPasswordBase64Encoded),
                        Charsets.UTF_8);
                final String input[] = StringUtils.split(userNameAndPassword, ':');
                if ((input.length == 2) && (STRINGS[4].equals(input[0]))) {
                    if (password.equals(input[1])) {
                        isAuthGranted = true;
                    }
                }
            }
        }

        if (isAuthGranted) {
            chain.doFilter(request, response);
        } else {
            response.setHeader(STRINGS[2], STRINGS[5]);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
    }
}
