/*
 * Each constant pairs a numeric log code with a text, looked up by the constant's name in the
 * bundle named after this enum's class.
 */
package com.esri.arcgis.discovery.nodeagent;

import java.util.ResourceBundle;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * Log codes of the node agent and its plugins; their texts are in NodeAgentLogCode.properties.
 */
public enum NodeAgentLogCode implements LogCode
{
	ERROR_IN_SYNCHRONIZING(5601),
	FILE_HANDLES_USED(5602),
	TOO_MANY_OPEN_FILES(5603),
	MACHINE_NAME_CHANGED(5604),
	MACHINE_DISCONNECTED(5605),
	VERIFY_MACHINE_REGISTER_OBSERVER(5606);

	/**
	 * The bundle loads once, when the enum initializes; if it is missing, the enum fails to
	 * initialize.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(NodeAgentLogCode.class.getName());

	private final LogCodeImpl impl;

	private NodeAgentLogCode(int value)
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
	 * Passes the parameters to the constant's single impl and returns the same constant, so
	 * message() can be chained onto it.
	 */
	public NodeAgentLogCode params(Object... params)
	{
		impl.params(params);
		return this;
	}
}
