package com.esri.arcgis.discovery.admin.store;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.XMLUtil;

/**
 * Converts the entities of the configuration store to and from their XML elements.
 */
public class XMLSerializer
{
	private static final String TAG_ADMIN_URL = "AdminURL";
	private static final String TAG_SYNCHRONIZE = "Synchronize";
	private static final String TAG_SERVICE_NAME = "ServiceName";
	private static final String TAG_TYPE_NAME = "TypeName";
	private static final String TAG_PROVIDER = "Provider";

	public static Element serverMachineToXML(ServerMachine machine, Document doc)
	{
		Element root = ServerMachineConfig.toXML(machine, doc);
		XMLUtil.createChildElement(root, TAG_ADMIN_URL, machine.getAdminURL());
		XMLUtil.createChildElement(root, TAG_SYNCHRONIZE, String.valueOf(machine.shouldSynchronize()));
		return root;
	}

	public static ServerMachine xmlToServerMachine(Element root)
	{
		ServerMachineConfig config = ServerMachineConfig.xmlToServerMachineConfig(root);
		ServerMachine machine = new ServerMachine(config.getMachineName(),
				XMLUtil.getTextContentOfChildElement(root, TAG_ADMIN_URL, false), config);
		machine.setSynchronize(Boolean.parseBoolean(XMLUtil.getTextContentOfChildElement(root, TAG_SYNCHRONIZE, false)));
		return machine;
	}

	/**
	 * Reads a service from its element:
	 * &lt;Service&gt;&lt;ServiceName/&gt;&lt;TypeName/&gt;&lt;Provider/&gt;&lt;/Service&gt;, the provider being optional.
	 */
	public static Service xmlToService(Element root)
	{
		return new Service(XMLUtil.getTextContentOfChildElement(root, TAG_SERVICE_NAME, false),
				XMLUtil.getTextContentOfChildElement(root, TAG_TYPE_NAME, false),
				XMLUtil.getTextContentOfChildElement(root, TAG_PROVIDER, false));
	}
}
