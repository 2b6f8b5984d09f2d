package com.esri.arcgis.discovery.util;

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
