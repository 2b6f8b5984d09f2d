package com.esri.arcgis.discovery.servicelib.type;

import org.w3c.dom.Element;

/**
 * A service type, read from its ServiceType element.
 */
public class ServiceTypeInfo extends TypeInfo
{
	static final String TAG_ROOT = "ServiceType";

	public ServiceTypeInfo(Element xmlElement) throws Exception
	{
		super(TAG_ROOT, xmlElement);
	}
}
