/*
 * Converts server machines, services and folders to and from XML elements of the configuration
 * store. A machine element is ServerMachineConfig's element with an admin URL and a synchronize
 * flag added. A service element carries a name, a type, an optional provider and its settings, and
 * xmlToService reads what serviceToXML writes. Reading goes through
 * XMLUtil.getTextContentOfChildElement, whose result is checked for null before the optional
 * settings are applied.
 */
package com.esri.arcgis.discovery.admin.store;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.XMLUtil;

/**
 * Converts the entities of the configuration store to and from their XML elements.
 */
public class XMLSerializer
{
	/**
	 * The writers and readers below share these tag names, so renaming one means an element stored
	 * under the old name is no longer read for that field.
	 */
	private static final String TAG_ADMIN_URL = "AdminURL";
	private static final String TAG_SYNCHRONIZE = "Synchronize";
	private static final String TAG_SERVICE_NAME = "ServiceName";
	private static final String TAG_TYPE_NAME = "TypeName";
	private static final String TAG_PROVIDER = "Provider";
	private static final String TAG_SERVICE = "Service";
	private static final String TAG_CONFIGURED_STATE = "ConfiguredState";
	private static final String TAG_JSON_PROPERTIES = "JsonProperties";
	private static final String TAG_CLUSTER_NAME = "ClusterName";
	private static final String TAG_FOLDER_NAME = "FolderName";
	private static final String TAG_DESCRIPTION = "Description";
	private static final String TAG_MIN_INSTANCES = "MinInstancesPerNode";
	private static final String TAG_MAX_INSTANCES = "MaxInstancesPerNode";
	private static final String TAG_MAX_IDLE_TIME = "MaxIdleTime";
	private static final String TAG_MAX_USAGE_TIME = "MaxUsageTime";
	private static final String TAG_MAX_WAIT_TIME = "MaxWaitTime";

	public static Element serverMachineToXML(ServerMachine machine, Document doc)
	{
		// Starts from the machine's configuration element, so the result holds what
		// xmlToServerMachineConfig reads back, plus the two children added here.
		Element root = ServerMachineConfig.toXML(machine, doc);
		XMLUtil.createChildElement(root, TAG_ADMIN_URL, machine.getAdminURL());
		// String.valueOf writes the text true or false, which Boolean.parseBoolean reads back in
		// xmlToServerMachine.
		XMLUtil.createChildElement(root, TAG_SYNCHRONIZE, String.valueOf(machine.shouldSynchronize()));
		return root;
	}

	public static ServerMachine xmlToServerMachine(Element root)
	{
		ServerMachineConfig config = ServerMachineConfig.xmlToServerMachineConfig(root);
		// The machine's name comes from the configuration read just above, not from a tag of its
		// own.
		ServerMachine machine = new ServerMachine(config.getMachineName(),
				XMLUtil.getTextContentOfChildElement(root, TAG_ADMIN_URL, false), config);
		// Boolean.parseBoolean gives false for null or for any text other than true (ignoring
		// case), so a missing Synchronize tag means no synchronization.
		machine.setSynchronize(Boolean.parseBoolean(XMLUtil.getTextContentOfChildElement(root, TAG_SYNCHRONIZE, false)));
		return machine;
	}

	/**
	 * Reads a service from its element:
	 * &lt;Service&gt;&lt;ServiceName/&gt;&lt;TypeName/&gt;&lt;Provider/&gt;&lt;/Service&gt;, the provider being optional,
	 * and the optional &lt;ConfiguredState/&gt;, &lt;JsonProperties/&gt;, &lt;ClusterName/&gt;, &lt;Description/&gt;,
	 * &lt;MinInstancesPerNode/&gt;, &lt;MaxInstancesPerNode/&gt;, &lt;MaxIdleTime/&gt;, &lt;MaxUsageTime/&gt; and
	 * &lt;MaxWaitTime/&gt; (seconds), each absent one keeping the service's default.
	 */
	public static Service xmlToService(Element root)
	{
		Service service = new Service(XMLUtil.getTextContentOfChildElement(root, TAG_SERVICE_NAME, false),
				XMLUtil.getTextContentOfChildElement(root, TAG_TYPE_NAME, false),
				XMLUtil.getTextContentOfChildElement(root, TAG_PROVIDER, false));
		String state = XMLUtil.getTextContentOfChildElement(root, TAG_CONFIGURED_STATE, false);
		// State.valueOf needs the exact constant name that serviceToXML writes with name(); any
		// other text throws IllegalArgumentException.
		if (state != null)
			service.setConfiguredState(State.valueOf(state));
		String properties = XMLUtil.getTextContentOfChildElement(root, TAG_JSON_PROPERTIES, false);
		if (properties != null)
			service.setJsonProperties(new JSONObject(properties));
		// Unlike the numeric settings, cluster and description are set even when their tags are
		// absent, so a missing tag gives the service null for them.
		service.setClusterName(XMLUtil.getTextContentOfChildElement(root, TAG_CLUSTER_NAME, false));
		service.setDescription(XMLUtil.getTextContentOfChildElement(root, TAG_DESCRIPTION, false));
		String value;
		// Each numeric child is parsed only when present; text that is not a plain number, such as
		// "60s", throws NumberFormatException.
		if ((value = XMLUtil.getTextContentOfChildElement(root, TAG_MIN_INSTANCES, false)) != null)
			service.setMinInstancesPerNode(Integer.parseInt(value));
		if ((value = XMLUtil.getTextContentOfChildElement(root, TAG_MAX_INSTANCES, false)) != null)
			service.setMaxInstancesPerNode(Integer.parseInt(value));
		if ((value = XMLUtil.getTextContentOfChildElement(root, TAG_MAX_IDLE_TIME, false)) != null)
			service.setMaxIdleTime(Long.parseLong(value));
		if ((value = XMLUtil.getTextContentOfChildElement(root, TAG_MAX_USAGE_TIME, false)) != null)
			service.setMaxUsageTime(Long.parseLong(value));
		if ((value = XMLUtil.getTextContentOfChildElement(root, TAG_MAX_WAIT_TIME, false)) != null)
			service.setMaxWaitTime(Long.parseLong(value));
		return service;
	}

	/**
	 * Writes a service as the element xmlToService reads, with its configured state and its JSON properties,
	 * cluster and description (&lt;ConfiguredState/&gt;&lt;JsonProperties/&gt;&lt;ClusterName/&gt;&lt;Description/&gt;) if it
	 * has them, and its instances per node and times.
	 */
	public static Element serviceToXML(Service service, Document doc)
	{
		Element root = doc.createElement(TAG_SERVICE);
		XMLUtil.createChildElement(root, TAG_SERVICE_NAME, service.getName());
		XMLUtil.createChildElement(root, TAG_TYPE_NAME, service.getType());
		// Null values are left out rather than written, so reading the element back gives null for
		// them again; the numeric settings below are always written.
		if (service.getProvider() != null)
			XMLUtil.createChildElement(root, TAG_PROVIDER, service.getProvider());
		if (service.getConfiguredState() != null)
			XMLUtil.createChildElement(root, TAG_CONFIGURED_STATE, service.getConfiguredState().name());
		if (service.getJsonProperties() != null)
			XMLUtil.createChildElement(root, TAG_JSON_PROPERTIES, service.getJsonProperties().toString());
		if (service.getClusterName() != null)
			XMLUtil.createChildElement(root, TAG_CLUSTER_NAME, service.getClusterName());
		if (service.getDescription() != null)
			XMLUtil.createChildElement(root, TAG_DESCRIPTION, service.getDescription());
		// Numbers are written as decimal text, so a value of 300 becomes "300", which the Integer
		// and Long parsing in xmlToService reads back.
		XMLUtil.createChildElement(root, TAG_MIN_INSTANCES, String.valueOf(service.getMinInstancesPerNode()));
		XMLUtil.createChildElement(root, TAG_MAX_INSTANCES, String.valueOf(service.getMaxInstancesPerNode()));
		XMLUtil.createChildElement(root, TAG_MAX_IDLE_TIME, String.valueOf(service.getMaxIdleTime()));
		XMLUtil.createChildElement(root, TAG_MAX_USAGE_TIME, String.valueOf(service.getMaxUsageTime()));
		XMLUtil.createChildElement(root, TAG_MAX_WAIT_TIME, String.valueOf(service.getMaxWaitTime()));
		return root;
	}

	/** Reads a folder from its element: &lt;Folder&gt;&lt;FolderName/&gt;&lt;/Folder&gt;. */
	public static Folder xmlToFolder(Element root)
	{
		// Only the FolderName child is read from the element.
		return new Folder(XMLUtil.getTextContentOfChildElement(root, TAG_FOLDER_NAME, false));
	}
}
