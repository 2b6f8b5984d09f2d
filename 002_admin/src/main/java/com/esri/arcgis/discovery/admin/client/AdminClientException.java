package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AdminException;

/**
 * Thrown when a machine's administrator cannot be reached or answers with an error.
 */
public class AdminClientException extends AdminException
{
	private static final long serialVersionUID = 1L;

	public AdminClientException(Throwable cause)
	{
		super(cause);
	}
}
