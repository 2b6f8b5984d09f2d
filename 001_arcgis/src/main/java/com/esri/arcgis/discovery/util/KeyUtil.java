package com.esri.arcgis.discovery.util;

import java.io.UnsupportedEncodingException;

import com.esri.arcgis.discovery.security.AESCryptographer;

/**
 * Reads keys kept encrypted in key files.
 */
public class KeyUtil
{
	/**
	 * @param path the key file, holding the key as AESCryptographer.encrypt wrote it
	 * @return the decrypted key
	 * @throws Exception if the file cannot be read or its content not decrypted
	 */
	public static String readAndDecryptKey(String path) throws Exception
	{
		return new AESCryptographer().decrypt(FileUtil.readFileAsString(path).trim());
	}

	/** The mark before a key that encryptKey encrypted with a prefix */
	private static final String PREFIX = "{crypt}";

	/**
	 * @param withPrefix whether to mark the encrypted key with a prefix, so that it is known as encrypted
	 * @return the key encrypted with AESCryptographer
	 */
	public static String encryptKey(String key, boolean withPrefix) throws SecurityException
	{
		try
		{
			String encrypted = new AESCryptographer().encrypt(key);
			return withPrefix ? PREFIX + encrypted : encrypted;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SecurityException(e);
		}
	}

	/** @return the key that encryptKey encrypted, with or without its prefix */
	public static String decryptKey(String key) throws SecurityException
	{
		try
		{
			return new AESCryptographer().decrypt(key.startsWith(PREFIX) ? key.substring(PREFIX.length()) : key);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SecurityException(e);
		}
	}

	/**
	 * @param path a key file
	 * @return true if the file holds a key as AESCryptographer.encrypt wrote it
	 */
	public static boolean isEncrypted(String path)
	{
		try
		{
			readAndDecryptKey(path);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
