package com.esri.arcgis.discovery.logging;

/**
 * A coded log message: a number and a text from a message bundle, filled with parameters.
 */
public interface LogCode
{
	/** @return the code's number */
	int value();

	/** @return the code's text, filled with the parameters last given */
	String message();

	/**
	 * Sets the parameters that fill the code's text.
	 *
	 * @param params the parameters
	 * @return this code
	 */
	LogCode params(Object... params);
}
