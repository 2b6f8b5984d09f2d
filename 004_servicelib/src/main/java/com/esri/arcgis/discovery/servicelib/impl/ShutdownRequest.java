package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;

/**
 * Tells a worker thread to shut its server object down and end.
 */
public class ShutdownRequest extends Request
{
	private static final long serialVersionUID = 1L;

	public ShutdownRequest()
	{
		super(RequestTarget.SERVER_OBJECT);
	}
}
