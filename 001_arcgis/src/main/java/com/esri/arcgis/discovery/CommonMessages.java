/*
 * Names the messages of the common library, on lock waits and on zipping and unzipping folders,
 * and looks up each one's text in the resource bundle named after this enum, keyed by the
 * constant's name.
 */
package com.esri.arcgis.discovery;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the common library; their texts are in CommonMessages.properties.
 */
public enum CommonMessages
{
	READ_LOCK_WAIT_TIME_EXPIRED,
	WRITE_LOCK_WAIT_TIME_EXPIRED,
	ZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_FOLDER,
	ZIP_HELPER_COPY_SOURCE_FOLDER_FAILED,
	ZIP_HELPER_CANNOT_PROCEED_TO_ZIP,
	ZIP_HELPER_CANNOT_ZIP_AGAIN,
	ZIP_HELPER_FAILED_TO_ZIP,
	ZIP_HELPER_CANNOT_PROCEED_COPY_ZIP,
	ZIP_HELPER_CREATE_DESTINATION_ZIP_PATH_FAILED,
	ZIP_HELPER_FAILED_COPY_ZIP_TO_DESTINATION,
	ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM,
	ZIP_HELPER_FAILED_GET_ZIP_AS_STREAM,
	ZIP_HELPER_FAILED_GET_ZIP_SIZE,
	UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP,
	UNZIP_HELPER_CREATE_WORKSPACE_FAILED,
	UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED,
	UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM,
	UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED,
	UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP,
	UNZIP_HELPER_CANNOT_UNZIP_AGAIN,
	UNZIP_HELPER_FAILED_TO_UNZIP,
	UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER,
	UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION;

	/**
	 * Loaded once, when the enum is first used; if the bundle is missing, the class fails to
	 * initialize.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(CommonMessages.class.getName());

	/** @return the message's text */
	public String message()
	{
		// getString throws MissingResourceException if the properties have no key equal to the
		// constant's name.
		return BUNDLE.getString(name());
	}

	/**
	 * @param args the values that fill the message's text
	 * @return the filled text
	 */
	public String getMessage(Object... args)
	{
		// MessageFormat fills {0}, {1} and so on in order, so a text "Waited {0} s" with the
		// argument 30 gives "Waited 30 s"; single quotes in the text act as quote marks and do not
		// appear in the result.
		return MessageFormat.format(message(), args);
	}
}
