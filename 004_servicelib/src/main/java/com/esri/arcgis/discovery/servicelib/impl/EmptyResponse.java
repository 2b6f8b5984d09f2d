package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

/**
 * A response without content: it carries only an error, or nothing.
 */
public class EmptyResponse extends Response
{
	private static final long serialVersionUID = 1L;
}
