/*
 * Numbers the service library's log messages from 7001 to 7014. Each constant's text comes from
 * the resource bundle named after this enum, through a LogCodeImpl that holds the constant's
 * number and name.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import java.util.ResourceBundle;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * Log codes of the service library; their texts are in ServiceLibLogCode.properties.
 */
public enum ServiceLibLogCode implements LogCode
{
	SOC_IS_INITIALIZED(7001),
	SOC_NAME_ALREADY_SET(7002),
	CONTEXT_DISABLED(7003),
	INTERFACE_NOT_IMPL(7004),
	SERVICE_STARTUP_TIMEOUT(7005),
	REQUEST_PROCESSING_FAILED(7006),
	SO_SHUTTING_DOWN(7007),
	REQUEST_TIMED_OUT(7008),
	SERVER_DIRS_NOT_CONFIGURED(7009),
	SERVER_DIR_NOT_FOUND(7010),
	SO_INSTANCE_DEBUG_INFO(7011),
	SO_INSTANCE_RESUMING(7012),
	MISSING_PROPERTIES(7013),
	CONTEXT_START_FAILED(7014);

	/**
	 * Loaded once, when the enum is initialized; if the bundle is missing, getBundle throws and
	 * the enum cannot be initialized.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ServiceLibLogCode.class.getName());

	private final LogCodeImpl impl;

	private ServiceLibLogCode(int value)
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
	 * Returns the constant itself so calls can be chained, as in
	 * SERVER_DIR_NOT_FOUND.params(path).message().
	 */
	public ServiceLibLogCode params(Object... params)
	{
		impl.params(params);
		return this;
	}
}
