/*
 * Gives each log code of the common library a number, 6001 to 6012, and a text looked up in the
 * resource bundle named after this enum. Each constant keeps one LogCodeImpl, built from its
 * number and name, and value, message and params all go through it. params returns the same
 * constant, so a call can chain into message.
 */
package com.esri.arcgis.discovery;

import java.util.ResourceBundle;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * Log codes of the common library; their texts are in CommonLogCode.properties.
 */
public enum CommonLogCode implements LogCode
{
	STORE_IN_USE_ERR(6001),
	FOLDER_IN_USE(6002),
	INVALID_SVC_NAME(6003),
	INVALID_FOLDER_NAME(6004),
	EMPTY_NAME(6005),
	ILLEGAL_CHAR_IN_NAME(6006),
	EXP_TIME_POS_MSG(6007),
	LOCK_WAIT_TIME_EXPIRED(6008),
	LOCK_CONFLICT_INFO(6009),
	LOG_SVC_CONNXN_FAIL(6010),
	RANGE_INVAILD(6011),
	JMX_CONNECTION_FAILED(6012);

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(CommonLogCode.class.getName());

	private final LogCodeImpl impl;

	private CommonLogCode(int value)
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

	public CommonLogCode params(Object... params)
	{
		impl.params(params);
		return this;
	}
}
