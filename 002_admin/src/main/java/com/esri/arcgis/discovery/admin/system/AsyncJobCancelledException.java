package com.esri.arcgis.discovery.admin.system;

/**
 * Thrown in an asynchronous administrative job that was asked to cancel.
 */
public class AsyncJobCancelledException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AsyncJobCancelledException()
	{
		super("The job was cancelled.");
	}
}
