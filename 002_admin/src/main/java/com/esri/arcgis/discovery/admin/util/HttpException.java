package com.esri.arcgis.discovery.admin.util;

/**
 * Thrown when a server answers a request with an error, and the error's code.
 */
public class HttpException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The server's error code, kept apart from the message so callers can branch on it.
	 */
	private final int code;

	public HttpException(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
