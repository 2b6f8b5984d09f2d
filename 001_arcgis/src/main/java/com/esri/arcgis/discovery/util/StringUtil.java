package com.esri.arcgis.discovery.util;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtil
{
	/** The case a string is normalized to. */
	public enum NormalizationType
	{
		LOWER, UPPER
	}

	public static final NormalizationType LOWER = NormalizationType.LOWER;
	public static final NormalizationType UPPER = NormalizationType.UPPER;

	/**
	 * Changes the case of a string independently of the default locale.
	 *
	 * @param s the string, may be null
	 * @param type the case wanted
	 * @return the string in that case, or null
	 */
	public static String normalize(String s, NormalizationType type)
	{
		if (s == null)
			return null;
		return type == NormalizationType.UPPER ? s.toUpperCase(Locale.ENGLISH) : s.toLowerCase(Locale.ENGLISH);
	}

	/** @return the UTF-8 bytes of the string, Base64 encoded */
	public static String encodeBase64(String s)
	{
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}
