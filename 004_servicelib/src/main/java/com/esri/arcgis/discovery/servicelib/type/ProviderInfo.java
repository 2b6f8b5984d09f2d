package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A provider of service types, read from the Provider element at the root of its type description:
 * its name, its type, and its properties.
 */
public class ProviderInfo extends TypeInfo
{
	static final String TAG_ROOT = "Provider";
	private static final String TAG_PROVIDER_TYPE = "ProviderType";

	private String providerType = null;

	public ProviderInfo(Element xmlElement) throws Exception
	{
		super(TAG_ROOT, xmlElement);
		providerType = XMLUtil.getTextContentOfChildElement(xmlElement, TAG_PROVIDER_TYPE, false);
	}

	public String getProviderType()
	{
		return providerType;
	}

	public Map<String, String> getProperties()
	{
		return getAllTypeProperties();
	}
}
