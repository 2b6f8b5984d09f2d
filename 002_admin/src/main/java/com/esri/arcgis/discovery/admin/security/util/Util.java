package com.esri.arcgis.discovery.admin.security.util;

import java.util.Map;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.security.AESCryptographer;

/**
 * Helpers of the identity stores.
 */
public class Util
{
	/** Replaces the value of the property key, if set, with its encrypted text. */
	public static void encryptKey(Map<String, String> props, String key, AESCryptographer cryptographer) throws AGSSecurityException
	{
		String value = props.get(key);
		if (value == null)
			return;
		try
		{
			props.put(key, cryptographer.encrypt(value));
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/** Replaces the value of the property key, if set, with the text it was encrypted from. */
	public static void decryptKey(Map<String, String> props, String key, AESCryptographer cryptographer) throws AGSSecurityException
	{
		String value = props.get(key);
		if (value == null)
			return;
		try
		{
			props.put(key, cryptographer.decrypt(value));
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}
}
