/*
 * Starts a site whose primary administrator comes from the admin username and password properties,
 * then checks TokenHandler. The handler must accept only the matching name and password pair. It
 * must issue a token that the token manager resolves back to that user. It must also decrypt a
 * string encrypted with its public key. The encrypt method is public because TokenFilterTest
 * reuses it with the site's key.
 */
package com.esri.arcgis.discovery.security.token.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;

public class TokenHandlerTest {

    /** Encrypts the text with the public key the site hands out, as a client of the site does. */
    public static String encrypt(String[] publicKey, String text) throws Exception {
        // PKCS#1 v1.5 padding must match the padding the site decrypts with. A single block holds
        // at most the key size in bytes minus 11.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(publicKey[1], 16), new BigInteger(publicKey[0], 16))));
        // The ciphertext is hex-encoded. For example, a 2048-bit key gives 256 bytes, which is 512
        // hex characters.
        return HexFormat.of().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void theHandlerValidatesAUserIssuesATokenAndDecryptsWithTheSiteKey() throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        // the new site's primary administrator, settings of the start
        System.setProperty(NodeAgent.ADMIN_USERNAME_PROPERTY, "siteadmin");
        System.setProperty(NodeAgent.ADMIN_PASSWORD_PROPERTY, "s3cret");
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            TokenHandler handler = new TokenHandler();
            assertTrue(handler.validateUser("siteadmin", "s3cret"));
            assertFalse(handler.validateUser("siteadmin", "guess"));
            assertFalse(handler.validateUser("other", "s3cret"));

            String token = handler.getToken("siteadmin", null, null, null, "30").getTokenString();
            assertEquals("siteadmin", SecurityFactory.newTokenManager().validateToken(token, null).getUsername());

            // The non-ASCII "ä" checks the encoding on both sides: encrypt uses UTF-8, so
            // decryptString must decode with UTF-8 to return the text unchanged.
            assertEquals("pässword", handler.decryptString(encrypt(handler.getPublicKey(), "pässword")));
        } finally {
            agent.stop();
        }
    }
}
