package com.esri.arcgis.discovery.statistics;

import java.util.ResourceBundle;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * Log codes of the statistics that services report; their texts are in StatLogCode.properties.
 */
public enum StatLogCode implements LogCode
{
	REQUEST_RECEIVED(8001),
	SUCCESS(8002),
	FAILED(8003),
	WAIT_TIMEDOUT(8004),
	USAGE_TIMEDOUT(8005),
	USAGE_TIME(8006),
	WAIT_TIME(8007),
	RESPONSE_TIME(8008),
	INSTANCES_RUNNING(8009),
	SERVICE_CREATED(8010),
	SERVICE_DELETED(8011);

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(StatLogCode.class.getName());

	private final LogCodeImpl impl;

	private StatLogCode(int value)
	{
		impl = new LogCodeImpl(value, name());
	}

	/**
	 * @param code a code's number
	 * @return the code with that number, or null
	 */
	public static StatLogCode fromCode(int code)
	{
		for (StatLogCode statLogCode : values())
			if (statLogCode.value() == code)
				return statLogCode;
		return null;
	}

	public int value()
	{
		return impl.value();
	}

	public String message()
	{
		return impl.message(BUNDLE);
	}

	public StatLogCode params(Object... params)
	{
		impl.params(params);
		return this;
	}
}
