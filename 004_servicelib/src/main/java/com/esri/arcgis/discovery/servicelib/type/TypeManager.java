package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The types a provider offers, read once from its type description, the file
 * types/&lt;provider&gt;.xml in the etc folder: a Provider element holding the provider's own
 * description and its ServiceType and ExtensionType elements. A provider without a description
 * offers no types.
 */
public class TypeManager
{
	private static final String DEFAULT_PROVIDER = "ArcObjects";

	private static final Map<String, TypeManager> managers = new HashMap<String, TypeManager>();

	private ProviderInfo providerInfo = null;
	private Map<String, ServiceTypeInfo> serviceTypes = new HashMap<String, ServiceTypeInfo>();
	private Map<String, Map<String, ExtensionTypeInfo>> extensionTypes = new HashMap<String, Map<String, ExtensionTypeInfo>>();

	private TypeManager(String path) throws Exception
	{
		Document doc = XMLUtil.openXMLDocument(path);
		if (doc == null)
			return;

		Element root = doc.getDocumentElement();
		providerInfo = new ProviderInfo(root);
		for (Element element : XMLUtil.getChildElements(root, ServiceTypeInfo.TAG_ROOT))
		{
			ServiceTypeInfo sti = new ServiceTypeInfo(element);
			serviceTypes.put(sti.getName(), sti);
		}
		for (Element element : XMLUtil.getChildElements(root, ExtensionTypeInfo.TAG_ROOT))
		{
			ExtensionTypeInfo eti = new ExtensionTypeInfo(element);
			extensionTypes.computeIfAbsent(eti.getParentServiceType(), k -> new HashMap<String, ExtensionTypeInfo>()).put(eti.getName(), eti);
		}
	}

	/** @return the types of the default provider */
	public static TypeManager getTypeManager()
	{
		return getTypeManager(DEFAULT_PROVIDER);
	}

	/** @return the types of the provider */
	public static synchronized TypeManager getTypeManager(String provider)
	{
		TypeManager manager = managers.get(provider);
		if (manager == null)
		{
			try
			{
				manager = new TypeManager(PathFinder.getEtcDir(false) + File.separator + "types" + File.separator + provider + ".xml");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			managers.put(provider, manager);
		}
		return manager;
	}

	public ServiceTypeInfo getServiceTypeInfo(String serviceType)
	{
		return serviceTypes.get(serviceType);
	}

	public ExtensionTypeInfo getExtensionTypeInfo(String serviceType, String extensionType)
	{
		Map<String, ExtensionTypeInfo> types = extensionTypes.get(serviceType);
		return types == null ? null : types.get(extensionType);
	}

	/** @return the provider's description, or null if this manager's provider is another */
	public ProviderInfo getProviderInfo(String provider)
	{
		return providerInfo != null && providerInfo.getName().equals(provider) ? providerInfo : null;
	}
}
