/*
 * Each constant pairs a numeric log code with a text, looked up by the constant's name in the
 * bundle named after this enum's class.
 */
package com.esri.arcgis.discovery.security.resource;

import java.util.ResourceBundle;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * Log codes of the token filter and handler; their texts are in SecurityLogCode.properties.
 */
public enum SecurityLogCode implements LogCode
{
	TF_UNABLE_TO_DECRYPT_REQUEST_PARAMS(9001),
	TH_UNABLE_TO_GET_INSTANCE(9002);

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(SecurityLogCode.class.getName());

	private final LogCodeImpl impl;

	private SecurityLogCode(int value)
	{
		impl = new LogCodeImpl(value, name());
	}

	public int value()
	{
		return impl.value();
	}

	public String message()
	{
		return impl.message(BUNDLE);
	}

	/**
	 * Each constant is a single shared instance, so the parameters go to that constant's one impl;
	 * the method returns the constant so message() can follow.
	 */
	public SecurityLogCode params(Object... params)
	{
		impl.params(params);
		return this;
	}
}
