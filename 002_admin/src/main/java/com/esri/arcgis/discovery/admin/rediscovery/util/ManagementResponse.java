package com.esri.arcgis.discovery.admin.rediscovery.util;

/**
 * The answer to a management request: whether it succeeded, and what it returns.
 */
public class ManagementResponse
{
	public enum ResponseStatus
	{
		SUCCEEDED, FAILED
	}

	public final ResponseStatus messageResponseStatus;
	public final Object response;

	public ManagementResponse(ResponseStatus messageResponseStatus, Object response)
	{
		this.messageResponseStatus = messageResponseStatus;
		this.response = response;
	}
}
