package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A service extension type, read from its ExtensionType element: a type, the service type it
 * extends, and the properties of its objects (each child of ObjectProperties names one, with its
 * default value as text).
 */
public class ExtensionTypeInfo extends TypeInfo
{
	static final String TAG_ROOT = "ExtensionType";

	private String parentServiceType = null;

	public ExtensionTypeInfo(Element xmlElement) throws Exception
	{
		super(TAG_ROOT, xmlElement);
		parentServiceType = XMLUtil.getTextContentOfChildElement(xmlElement, TAG_PARENT_SERVICE_TYPE, false);
		Element objProperties = XMLUtil.getChildElement(xmlElement, TAG_OBJ_PROPERTIES, false);
		if (objProperties != null)
		{
			for (Map.Entry<String, String> entry : XMLUtil.extractProperties(objProperties.getChildNodes()).entrySet())
				setObjectProperty(entry.getKey(), new PropertyInfo(entry.getKey(), entry.getValue()));
		}
	}

	public String getParentServiceType()
	{
		return parentServiceType;
	}
}
