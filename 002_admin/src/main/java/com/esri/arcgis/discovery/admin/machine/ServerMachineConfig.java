/*
 * Holds one machine's settings and turns them into, and back from, a ServerMachine XML element.
 * toXML writes the name, the two range bounds, a Ports element with one Port child per entry, and
 * the platform and certificate alias only when they are set. xmlToServerMachineConfig reads the
 * same elements back into a new config, and the subclass reuses the protected copy constructor.
 */
package com.esri.arcgis.discovery.admin.machine;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.esri.arcgis.discovery.util.XMLUtil;

/**
 * The configuration of a machine of the site: its name, platform, and the ports it holds from its port range.
 * It is written to the machine configuration file of the machine, and to the configuration store for the site.
 */
public class ServerMachineConfig
{
	/**
	 * Arrays.asList gives a fixed-size list, and getAllPortNames returns it as is, so callers
	 * cannot add or remove names.
	 */
	private static final List<String> PORT_NAMES = Arrays.asList("JMXPort", "NamingPort", "OpenEJBPort", "ORBPort");

	private static final String TAG_MACHINE = "ServerMachine";
	private static final String TAG_NAME = "MachineName";
	private static final String TAG_PLATFORM = "Platform";
	private static final String TAG_LOWER_BOUND = "PortRangeLowerBound";
	private static final String TAG_UPPER_BOUND = "PortRangeUpperBound";
	private static final String TAG_PORTS = "Ports";
	private static final String TAG_PORT = "Port";
	private static final String ATTR_NAME = "name";
	private static final String TAG_CERT_ALIAS = "WebServerCertificateAlias";

	protected final String machineName;
	protected String platform = null;
	/**
	 * A TreeMap keeps entries sorted by name, so toXML writes JMXPort before NamingPort whatever
	 * order the ports were put in.
	 */
	protected Map<String, Integer> ports = new TreeMap<String, Integer>();
	/**
	 * The range defaults to 4000–4100 until a parsed or copied config overwrites it.
	 */
	protected int portRangeLowerBound = 4000;
	protected int portRangeUpperBound = 4100;
	protected String webServerCertificateAlias = null;

	public ServerMachineConfig(String machineName)
	{
		this.machineName = machineName;
	}

	/** Copies a configuration under another machine name. */
	protected ServerMachineConfig(String machineName, ServerMachineConfig from)
	{
		this(machineName);
		platform = from.platform;
		// A new map is used so that later changes to the copy's ports leave the source's ports
		// untouched.
		ports = new TreeMap<String, Integer>(from.ports);
		portRangeLowerBound = from.portRangeLowerBound;
		portRangeUpperBound = from.portRangeUpperBound;
		webServerCertificateAlias = from.webServerCertificateAlias;
	}

	/** @return the names of the ports a machine holds */
	public static List<String> getAllPortNames()
	{
		return PORT_NAMES;
	}

	public String getMachineName()
	{
		return machineName;
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	/** @return the ports of the machine by name */
	public Map<String, Integer> getAllPorts()
	{
		// The live map is returned, not a copy, so a caller's put or remove changes this
		// configuration.
		return ports;
	}

	public void setAllPorts(Map<String, Integer> ports)
	{
		// The given map is kept as is, so toXML then writes ports in that map's iteration order
		// rather than sorted order.
		this.ports = ports;
	}

	public int getPortRangeLowerBound()
	{
		return portRangeLowerBound;
	}

	public int getPortRangeUpperBound()
	{
		return portRangeUpperBound;
	}

	public String getWebServerCertificateAlias()
	{
		return webServerCertificateAlias;
	}

	public static Element toXML(ServerMachineConfig machine, Document doc)
	{
		Element root = doc.createElement(TAG_MACHINE);
		XMLUtil.createChildElement(root, TAG_NAME, machine.machineName);
		// A null platform writes no Platform element at all, rather than an empty one.
		if (machine.platform != null)
			XMLUtil.createChildElement(root, TAG_PLATFORM, machine.platform);
		XMLUtil.createChildElement(root, TAG_LOWER_BOUND, String.valueOf(machine.portRangeLowerBound));
		XMLUtil.createChildElement(root, TAG_UPPER_BOUND, String.valueOf(machine.portRangeUpperBound));
		Element ports = XMLUtil.createChildElement(root, TAG_PORTS, null);
		for (Map.Entry<String, Integer> port : machine.ports.entrySet())
			XMLUtil.createChildElement(ports, TAG_PORT, String.valueOf(port.getValue())).setAttribute(ATTR_NAME, port.getKey());
		if (machine.webServerCertificateAlias != null)
			XMLUtil.createChildElement(root, TAG_CERT_ALIAS, machine.webServerCertificateAlias);
		return root;
	}

	public static ServerMachineConfig xmlToServerMachineConfig(Element root)
	{
		ServerMachineConfig machine = new ServerMachineConfig(XMLUtil.getTextContentOfChildElement(root, TAG_NAME, false));
		machine.platform = XMLUtil.getTextContentOfChildElement(root, TAG_PLATFORM, false, true);
		// parseInt throws NumberFormatException when a bound's text is not an integer, so a
		// malformed element fails here.
		machine.portRangeLowerBound = Integer.parseInt(XMLUtil.getTextContentOfChildElement(root, TAG_LOWER_BOUND, false));
		machine.portRangeUpperBound = Integer.parseInt(XMLUtil.getTextContentOfChildElement(root, TAG_UPPER_BOUND, false));
		Element ports = XMLUtil.getChildElement(root, TAG_PORTS, false);
		// Without a Ports element the map stays empty instead of failing.
		if (ports != null)
			for (Element port : XMLUtil.getChildElements(ports, TAG_PORT))
				machine.ports.put(port.getAttribute(ATTR_NAME), Integer.valueOf(port.getTextContent().trim()));
		machine.webServerCertificateAlias = XMLUtil.getTextContentOfChildElement(root, TAG_CERT_ALIAS, false, true);
		return machine;
	}
}
