/*
 * Checked exception used by the service interfaces; the single-cause constructor reuses the
 * cause's localized message, and debugFlag is shared process-wide.
 */
package com.esri.arcgis.discovery.servicelib;

public class AGSException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public static boolean debugFlag=false;
	
	public AGSException(Exception ex)
	{
		super(ex.getLocalizedMessage(), ex);
	}

	public AGSException(String message) {
		super(message);
	}


	public AGSException(String message, Exception ex)
	{
		super(message, ex);
	}
}
