package com.esri.arcgis.discovery.nodeagent;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the node agent's plugins; their texts are in NodeAgentMessages.properties.
 */
public enum NodeAgentMessages
{
	VMRO_DISCONNECTING_FROM_SITE,
	VMRO_UNABLE_TO_GET_MACHINE_NAME_FROM_MACHINE_CONFIG_RETRYING,
	VMRO_UNABLE_TO_GET_MACHINE_INFO_FROM_CONFIG_STORE_RETRYING,
	VMRO_VERIFIED_MACHINE_INFO,
	VMRO_UNABLE_TO_VERIFY_CURRENT_MACHINE_INFO_AFTER_RETRIES;

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(NodeAgentMessages.class.getName());

	/** @return the message's text */
	public String message()
	{
		return BUNDLE.getString(name());
	}

	/**
	 * @param args the values that fill the message's text
	 * @return the filled text
	 */
	public String getMessage(Object... args)
	{
		return MessageFormat.format(message(), args);
	}
}
