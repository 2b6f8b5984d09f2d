/*
 * Numeric codes for the catalog's log events. Each constant wraps a LogCodeImpl made from its
 * value and name, and message looks up the text in the resource bundle named after this class.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import java.util.ResourceBundle;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * Log codes of the services catalog; their texts are in CatalogLogCode.properties.
 */
public enum CatalogLogCode implements LogCode
{
	INTERNAL_SERVER_ERROR(5701),
	REQUEST_RECEIVED(5702),
	REQUEST_CANNOT_BE_NULL(5703),
	PROCESSED_REQUEST(5704),
	SHUTTING_DOWN(5705),
	INIT_ENGINE(5706),
	INIT_LICENSE(5707),
	CATALOG_STARTUP_FAILED(5708),
	ERROR_PROCESSING_CATALOG_REQUEST(5709),
	UNKNOWN_REQUEST_TYPE(5710),
	INPUT_MESSAGE_MUST_NOT_BE_NULL(5711);

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(CatalogLogCode.class.getName());

	private final LogCodeImpl impl;

	private CatalogLogCode(int value)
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
	 * Hands the arguments to the constant's single LogCodeImpl and returns the same constant, so a
	 * call to message can be chained.
	 */
	public CatalogLogCode params(Object... params)
	{
		impl.params(params);
		return this;
	}
}
