package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for password based symmetric encryption with a 128 bit key. Encrypt and decrypt methods are offered,
 *   both of which return strings. In the case of encrypt, this string is the base64 encoded cipher text with
 *   the following replacements made: '+' -> '-', '/' -> '_' and '=' -> '.'
 */

/*
 *
 * A sample use:
 *   AESCryptographer c = new AESCryptographer("my-password");
 *   String secret = c.encrypt("secret message");
 *   String orig = c.decrypt(secret);
 *
 */
public class AESCryptographer
{
    private String password = null;
    private IvParameterSpec iv = null;
    private SecretKeySpec key = null;
    private static final byte[] DEFAULT_IV = new byte[]
    { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10 };
    private static final String[] strings;

    static
    {
        strings = new String[]
        {
            decode("\055\123\054\167\074\056\125\120\010\064\057\105\112\010\036\010\162\026\066\030"), decode(""), decode("\071\102\071\165\107"), decode(""), decode("\055\123\054\167\074\056\125\120\010\064\057\105\112\010\036\010\162\026\066\030"), decode(""),
            decode(""), decode("\071\102\071\165\107"), decode(""), decode("\055\123\054"), decode("")
        };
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
                mask = 108;
                break;
            case 1:
                mask = 22;
                break;
            case 2:
                mask = 127;
                break;
            case 3:
                mask = 88;
                break;
            default:
                mask = 127;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a new AESCryptographer using the default password
     *
     */
    public AESCryptographer() throws SecurityException
    {
        this(strings[10]);
    }

    /***
     * Creates a new AESCryptographer instance with the given password
     *
     * @param pw password used to generate the key
     */
    public AESCryptographer(String pw) throws SecurityException
    {
        this.password = pw;
        setupKeys();
    }

    /*
     * Setup the keys
     */
    private void setupKeys()
    {
        byte[] passwordBytes = password.getBytes();

        byte[] keyBytes = new byte[16];
        int cnt = passwordBytes.length;

        if (cnt > keyBytes.length)
            cnt = keyBytes.length;

        System.arraycopy(passwordBytes, 0, keyBytes, 0, cnt);

        iv = new IvParameterSpec(DEFAULT_IV, 0, DEFAULT_IV.length);
        key = new SecretKeySpec(keyBytes, strings[9]);
    }

    /**
     * Encrypts the given plaintext
     *
     * @param msg plaintext to encrypt
     *
     * @return A String with the encoded cipher text
     */
    public String encrypt(String msg) throws SecurityException, UnsupportedEncodingException
    {
        try
        {
            Cipher c = createEncryptCipher();

            // encrypt
            byte[] encBuff = c.doFinal(msg.getBytes(strings[2]));
            byte[] base64_e = Base64.encode(encBuff);

            StringBuffer sb = new StringBuffer(base64_e.length);
            for (int i = 0; i < base64_e.length; i++)
                sb.append((char) base64_e[i]);

            // '+' -> '-'
            // '/' -> '_'
            // '=' -> '.'
            String finalString = sb.toString();
            finalString = finalString.replace('+', '-');
            finalString = finalString.replace('/', '_');
            finalString = finalString.replace('=', '.');

            return finalString;
        }
        catch (Exception e)
        {
            throw new SecurityException(strings[3]+e.getMessage());
        }
    }

    /**
     * Decrypts text produced by encrypt.
     *
     * @param enc_txt encrypted text to be decrypted
     *
     * @return String with the decrypted text
     */
    public String decrypt(String enc_txt) throws SecurityException, UnsupportedEncodingException
    {
        try
        {
            Cipher c = createDecryptCipher();

            if (enc_txt == null)
                throw new SecurityException(strings[6]);

            // convert any encoded characters back
            String base64_txt = enc_txt.replace('_', '/');
            base64_txt = base64_txt.replace('-', '+');
            base64_txt = base64_txt.replace('.', '=');

            byte[] base64Bytes = base64_txt.getBytes();
            byte[] base64_d = Base64.decode(base64Bytes);

            byte[] unencBuff = c.doFinal(base64_d);
            return new String(unencBuff, strings[7]);
        }
        catch (Exception e)
        {
            throw new SecurityException(strings[8]+e.getMessage());
        }
    }

    /*
     * Set up the cipher for encryption
     */
    private Cipher createEncryptCipher() throws SecurityException
    {
        try
        {
            Cipher c = Cipher.getInstance(strings[4]);
            c.init(Cipher.ENCRYPT_MODE, key, iv);
            return c;
        }
        catch (Exception e)
        {
            throw new SecurityException(strings[5]+e.getMessage());
        }
    }

    /*
     * Set up the cipher for decryption
     */
    private Cipher createDecryptCipher() throws SecurityException
    {
        try
        {
            Cipher c = Cipher.getInstance(strings[0]);
            c.init(Cipher.DECRYPT_MODE, key, iv);
            return c;
        }
        catch (Exception e)
        {
            throw new SecurityException(strings[1]+e.getMessage());
        }
    }

    /** The mark that encryptWithPrefix puts before the cipher text */
    private static final String PREFIX = "{crypt}";

    /**
     * Encrypts the given plaintext and marks the result as encrypted
     *
     * @return the cipher text after the prefix
     */
    public String encryptWithPrefix(String msg) throws SecurityException
    {
        try
        {
            return PREFIX + encrypt(msg);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SecurityException(e.getMessage());
        }
    }

    /**
     * Decrypts text produced by encryptWithPrefix; text without the prefix is not encrypted and is returned as it is
     */
    public String decryptWithPrefix(String text) throws SecurityException
    {
        if (text == null || !text.startsWith(PREFIX))
            return text;
        try
        {
            return decrypt(text.substring(PREFIX.length()));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SecurityException(e.getMessage());
        }
    }
}
