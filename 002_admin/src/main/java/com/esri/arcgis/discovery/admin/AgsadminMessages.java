package com.esri.arcgis.discovery.admin;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the administration of the site; their texts are in AgsadminMessages.properties.
 */
public enum AgsadminMessages
{
	UPGRADE_1_OF_2_STARTED,
	UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_STARTED,
	UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_COMPLETED,
	UPGRADE_1_OF_2_CHANGED_SITE_MODE_EDITABLE,
	UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_STARTED,
	UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_COMPLETED,
	UPGRADE_1_OF_2_CONFIG_STORE_UPGRADE_XML,
	UPGRADE_1_OF_2_WS_STARTING,
	UPGRADE_1_OF_2_WS_STARTED,
	UPGRADE_1_OF_2_COMPLETED,
	UPGRADE_1_OF_2_FAILED;

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(AgsadminMessages.class.getName());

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
