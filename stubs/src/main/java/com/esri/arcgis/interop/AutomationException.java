package com.esri.arcgis.interop;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects class com.esri.arcgis.interop.AutomationException: an error an
 * ArcObjects call reports, with its code.
 */
public class AutomationException extends IOException
{
	private static final long serialVersionUID = 1L;

	private final int code;

	public AutomationException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/** @return the description of the error: its message */
	public String getDescription()
	{
		return getMessage();
	}
}
