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
}
