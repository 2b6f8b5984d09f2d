/*
 * Covers AESCryptographer round trips with a password and with the default key, and refusal of a
 * wrong password. It also checks random AES keys from KeyGen, fixed SHA and MD5 hex digests of
 * "abc", and the project's Base64 codec against the JDK's encoder.
 */
package com.esri.arcgis.discovery.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class CryptoTest {

    @Test
    void encryptDecryptHashAndBase64() throws Exception {
        AESCryptographer crypto = new AESCryptographer("s3cret-pass");
        String secret = "password: p\u00e4ss+/=";
        String encrypted = crypto.encrypt(secret);
        // The test expects ciphertext to contain only letters, digits, underscore, dot and hyphen,
        // so none of '+', '/' or '='.
        assertTrue(encrypted.matches("[A-Za-z0-9_.-]+"), encrypted);
        assertEquals(secret, crypto.decrypt(encrypted));
        // Two separate no-argument instances must agree, so the default key is the same in every
        // instance.
        assertEquals(secret, new AESCryptographer().decrypt(new AESCryptographer().encrypt(secret)));
        // Decrypting with the wrong password must surface as a SecurityException, not as garbled
        // text.
        assertThrows(SecurityException.class, () -> new AESCryptographer("other-pass").decrypt(encrypted));

        // a generated key is a Base64 text of DEFAULT_KEY_LENGTH bits, and usable as a password
        String key = KeyGen.generateRandomAESKey();
        // The key text decodes to DEFAULT_KEY_LENGTH / 8 bytes, one byte per eight bits.
        assertEquals(KeyGen.DEFAULT_KEY_LENGTH / 8, Base64.decode(key.getBytes()).length);
        assertNotEquals(key, KeyGen.generateRandomAESKey());
        assertEquals(secret, new AESCryptographer(key).decrypt(new AESCryptographer(key).encrypt(secret)));

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashUtil.getSHAHash("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.getMD5Hash("abc"));

        // the encoder agrees with the JDK's for every padding case, and decodes back
        Random random = new Random(7);
        // The fixed seed makes the data repeatable. Lengths 0 to 39 cover every remainder modulo
        // 3, so both padded forms and the unpadded form are checked.
        for (int n = 0; n < 40; n++) {
            byte[] data = new byte[n];
            random.nextBytes(data);
            byte[] encoded = Base64.encode(data);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), new String(encoded));
            assertTrue(Base64.isArrayByteBase64(encoded));
            assertArrayEquals(data, Base64.decode(encoded));
        }
    }
}
