package com.esri.arcgis.discovery.logging.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The Class LogCodeImpl.
 */
public class LogCodeImpl {

	/** The message. */
	protected String message = null;
	
	/** The params. */
	protected Object[] params = null;
	
	/** The value. */
	protected int value = 0;
	
	/** The key. */
	protected String key = null;

	/**
	 * Instantiates a new log code impl.
	 * 
	 * @param value
	 *            the value
	 * @param key
	 *            the key
	 */
	public LogCodeImpl(int value, String key) {
		this.value = value;
		this.key = key;
	}

	/**
	 * Params.
	 * 
	 * @param params
	 *            the params
	 */
	public void params(Object... params) {
		this.params = params;
	}

	/**
	 * Value.
	 * 
	 * @return the int
	 */
	public int value() {
		return this.value;
	}

	/**
	 * Message.
	 * 
	 * @param resourceBundle
	 *            the resource bundle
	 * @return the string
	 */
	public String message(ResourceBundle resourceBundle) {
		try {
			message = MessageFormat
					.format(resourceBundle.getString(key), params);
			return message;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder(key).append(" ");
			if (params != null) {
				for (Object param : params) {
					if (param instanceof String) {
						sb.append((String) param);
					} else if (param != null && param.getClass().isPrimitive()) {
						sb.append(param);
					}
				}
			}
			return sb.toString();
		}
	}
}
