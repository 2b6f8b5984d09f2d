package com.esri.arcgis.discovery.security;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * A Java cryptographic key generator. This can be used to generate a symmetric
 * key that uses the provided algorithm. The key length can be adjusted
 * by modifying DEFAULT_KEY_LENGTH.
 * The generated key is encoded in Base64 so that it is suitable for
 * use in configuration files.
 *
 */
public class KeyGen
{
    private static final String KEY_ALGORITHM;
    public static int DEFAULT_KEY_LENGTH = 256;

    static
    {
        KEY_ALGORITHM = decode("\075\135\117");
    }

    /*
     * Strings are stored masked with a repeating five value XOR mask
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
            case 0:
                mask = 124;
                break;
            case 1:
                mask = 24;
                break;
            case 2:
                mask = 28;
                break;
            case 3:
                mask = 118;
                break;
            default:
                mask = 108;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Generates a new AES symmetric key of the length defined by the
     *   DEFAULT_KEY_LENGTH variable.
     *
     * @return the new key encoded in a Base64 string form
     * @throws NoSuchAlgorithmException This is thrown if the requested algorithm
     *       for the key generator is not recognized.
     */
    public static String generateRandomAESKey() throws NoSuchAlgorithmException
    {
        KeyGenerator keyGen = KeyGenerator.getInstance(KEY_ALGORITHM);
        keyGen.init(DEFAULT_KEY_LENGTH);
        SecretKey symKey = keyGen.generateKey();

        return new String(Base64.encode(symKey.getEncoded()));
    }
}
