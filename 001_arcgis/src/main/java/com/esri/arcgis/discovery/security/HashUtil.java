package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.Args;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility hashing functions
 *
 */
public class HashUtil
{
    private final static String[] algorithmNames;

    static
    {
        algorithmNames = new String[] { decode("\035\136\040\054\034\173\040"), decode("\003\122\124") };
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
                mask = 78;
                break;
            case 1:
                mask = 22;
                break;
            case 2:
                mask = 97;
                break;
            case 3:
                mask = 1;
                break;
            default:
                mask = 46;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Generates an SHA hash
     *
     * @param val element to be hashed
     *
     * @return A String with the hex representation of the hash
     * @throws NoSuchAlgorithmException Exception thrown if the algorithm cannot be found
     */
    public static String getSHAHash(String val) throws NoSuchAlgorithmException
    {
        Args.checkForNull(val);
        return getHash(val, algorithmNames[0]);
    }

    /**
     * Generates an MD5 hash
     *
     * @param val element to be hashed
     *
     * @return A String with the hex representation of the hash
     * @throws NoSuchAlgorithmException Exception thrown if the algorithm cannot be found
     */
    public static String getMD5Hash(String val) throws NoSuchAlgorithmException
    {
        Args.checkForNull(val);
        return getHash(val, algorithmNames[1]);
    }

    /**
     * A utility method that generates a hash of the given algorithm
     *
     * @param value the value to hash
     * @param alg the algorithm to use in order to generate the hash
     *
     * @return a String containing the hexadecimal representation of the hash
     * @throws NoSuchAlgorithmException Exception thrown if the algorithm cannot be found
     */
    private static String getHash(String value, String alg) throws NoSuchAlgorithmException
    {
        MessageDigest hash;
        hash = MessageDigest.getInstance(alg);
        hash.update(value.getBytes());
        byte[] hashBytes = hash.digest();
        byte[] base64_e = Base64.encode(hash.digest());

        StringBuffer sb = new StringBuffer(base64_e.length);
        for (int i = 0; i < base64_e.length; i++)
            sb.append((char) base64_e[i]);

        return HexUtils.convert(hashBytes);
    }
}
