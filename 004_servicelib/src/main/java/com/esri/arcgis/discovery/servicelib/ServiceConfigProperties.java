/*
 * Holds a service's configuration. The identity (folder, name, type and server object class id) is
 * fixed at construction; maps of service, system, framework and per-extension properties and the
 * time limits can change later. The file and stream constructors first run the basic constructor,
 * then fill in further values by running XPath queries on an XML config. Those queries read a
 * numeric usage time, a capabilities string, the service properties, and, for each matching
 * extension element, its name, capabilities and properties. The setters let callers override any
 * value afterwards, and serializability lets the object be passed to remote contexts.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceConfigProperties implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String folder = null;
	private String serviceName = null;
	private String serviceType = null;
	private String serviceCapabilities = null;
	/**
	 * Starts as an empty map; setFrameworkProperties replaces the reference, and the getter
	 * returns the live map.
	 */
	private Map<String, String> frameworkProperties=new HashMap<String, String>();
	private String provider = null;
	private String serverObjectClsid = null;
	private Map<String, String> serviceProperties = new HashMap<String, String>();
	/**
	 * Stays 0 unless the config supplies a number or the setter is called.
	 */
	private long maxUsageTime = 0;
	private long maxStartupTime = 0;
	private Map<String, String> systemProperties = new HashMap<String, String>();
	private Map<String, String> extensionCapabilities = new HashMap<String, String>();
	private Map<String, Map<String, String>> extensionProperties = new HashMap<String, Map<String, String>>();
	/**
	 * setExtAliasTable merges into this map instead of replacing it, so entries from repeated
	 * calls accumulate.
	 */
	private Map<String, String> extAliasTable = new HashMap<String, String>();
	/**
	 * Starts at -1 and changes only through the setter; the config loader never sets it.
	 */
	private long keepAliveInterval=-1;

	public long getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public void setKeepAliveInterval(long keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	/**
	 * Indexed table of query expressions, element names and argument names for the null checks.
	 * Other code uses these entries only by position, so reordering the array silently changes
	 * which query or name each call uses.
	 */
	final private static String[] lookupStrings = {decode(""), decode(""), decode("\012\155\060\123\062\050\153\066\106\044"), decode("\011\172\055\125\062\050\120\075\111\062\071\153\034\114\071\074\166\070\126\045\073\153\066\114\071"), decode("\037\147\053\106\071\051\166\060\115"),
	decode("\016\146\057\106\031\073\162\072"), decode("\165\114\072\121\041\077\155\020\101\075\077\174\053\140\070\064\171\066\104\042\050\176\053\112\070\064\060\026\115\061\065\060\010\106\065\031\176\057\102\065\063\163\066\127\076\077\154"), decode("\037\161\076\101\073\077\173"), decode("\015\172\075\140\066\052\176\075\112\073\063\153\066\106\044"), decode("\012\155\060\123\062\050\153\066\106\044\165\065"),
	decode("\165\114\072\121\041\077\155\020\101\075\077\174\053\140\070\064\171\066\104\042\050\176\053\112\070\064\060\012\120\066\075\172\013\112\072\077\160\052\127"), decode("\147"), decode("\056\155\052\106"), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode("")};			
	
	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 90;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 87;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public ServiceConfigProperties(String folder, String serviceName, String serviceType, String serverObjectClsid, String cfgFilePath) throws Exception
	{
		this (folder, serviceName,serviceType, serverObjectClsid);
		// Opens, parses and closes the file; an I/O or parse failure propagates out of the
		// constructor.
		loadFromFile(cfgFilePath);
	}
	
	public ServiceConfigProperties(String folder, String serviceName, String serviceType, String serverObjectClsid, InputStream cfgFileStream) throws Exception
	{
		this (folder, serviceName,serviceType, serverObjectClsid);
		// The stream is read but not closed here, so the caller keeps ownership of it.
		loadFromStream(cfgFileStream);
	}
	
	public ServiceConfigProperties(String folder, String serviceName, String serviceType, String serverObjectClsid) 
	{
		// serviceName, serviceType and serverObjectClsid are mandatory; folder may be absent.
		Args.checkForNull(lookupStrings[14], serviceName);
		Args.checkForNull(lookupStrings[13], serviceType);
		Args.checkForNull(lookupStrings[15], serverObjectClsid);
		// null, an empty string and "/" all normalize to null, so a root-level service has no
		// folder; for example, a folder of "/" gives getFolder() == null.
		if(folder == null || folder.equals("") || folder.equals("/"))
			folder=null;
		this.folder = folder;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.serverObjectClsid = serverObjectClsid;	
		if(EsriProductCode.flag)
		{			
			AGSException.debugFlag=!AGSException.debugFlag;
		}
	}

	public String getFolder() 
	{
		return folder;
	}
	
	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}

	public long getMaxStartupTime() {
		return maxStartupTime;
	}

	public void setMaxStartupTime(long maxStartupTime) {
		this.maxStartupTime = maxStartupTime;
	}

	public String getServerObjectClsid() {
		return serverObjectClsid;
	}

	public long getMaxUsageTime() {
		return maxUsageTime;
	}

	public void setMaxUsageTime(long maxUsageTime) {
		this.maxUsageTime = maxUsageTime;
	}
	
	/**
	 * Keeps the caller's map reference and replaces the whole map; it does not merge as
	 * setExtAliasTable does.
	 */
	public void setServiceProperties(Map<String, String> soProps) 
	{
		Args.checkForNull(lookupStrings[0], soProps);
		this.serviceProperties = soProps;
	}

	public Map<String, String> getServiceProperties() 
	{
		// The fallback map is not stored, so changes to it are lost; otherwise the stored map
		// itself is returned, and caller edits change this object.
		if (serviceProperties == null) 
			return new HashMap<String, String>();
		
		return serviceProperties;
	}

	public void setSystemProperties(Map<String, String> sysProps) 
	{
		Args.checkForNull(lookupStrings[1], sysProps);
		this.systemProperties = sysProps;
	}

	public Map<String, String> getSystemProperties() 
	{
		if (systemProperties == null) 
			return new HashMap<String, String>();
		
		return systemProperties;
	}

	public void setServiceCapabilities(String capabilities) 
	{	
		this.serviceCapabilities = capabilities;
	}

	public String getServiceCapabilities() 
	{
		return serviceCapabilities;
	}


	public String[] getAllExtensionNames() 
	{
		// Names come only from the properties map, so an extension that has capabilities but no
		// properties is not listed.
		return extensionProperties .keySet().toArray(new String[0]);
	}
	
	public void setExtensionProperties(String extensionName, Map<String, String> properties) 
	{
		Args.checkForNull(lookupStrings[16], extensionName);
		Args.checkForNull(lookupStrings[17], properties);
		// A second call with the same name replaces the earlier properties.
		this.extensionProperties.put(extensionName, properties);
	}

	public Map<String, String> getExtensionProperties(String extensionName) 
	{
		// An unknown name yields a new empty map that is not stored.
		if (extensionProperties.containsKey(extensionName)) 
		{
			return this.extensionProperties.get(extensionName);
		}

		return new HashMap<String, String>();
	}

	public String getExtensionCapabilties(String extensionName) 
	{
		// Returns null for an unknown extension, because capabilities are kept in a map separate
		// from properties.
		return extensionCapabilities.get(extensionName);
	}

	public void setExtensionCapabilities(String extensionName, String capabilties) 
	{
		extensionCapabilities.put(extensionName, capabilties);
	}

	public boolean containsExtension(String extensionName) 
	{
		// Like getAllExtensionNames, this checks only the properties map, not the capabilities.
		return extensionProperties.containsKey(extensionName);
	}
	
	public void setExtAliasTable(Map<String, String> extAliasTable) 
	{
		// putAll on a null argument throws NullPointerException.
		this.extAliasTable.putAll(extAliasTable);
	}
	
	public Map<String, String> getExtAliasTable() 
	{
		return extAliasTable;
	}
		
	private void loadFromFile(String cfgFilePath) throws Exception 
	{		
		// The file is opened before the try, so a missing file throws before any cleanup is
		// needed.
		InputStream is = new FileInputStream(cfgFilePath);
		try
		{
			this.loadFromStream(is);
		}
		finally 
		{
			// close runs even when parsing fails; if close itself throws, that exception replaces
			// the parse exception.
			try 
			{
				if (is != null)
					is.close();
			}
			catch (Exception ex) 
			{
				throw ex;
			}
		}
	}

	private void loadFromStream(InputStream cfgStream) throws Exception 
	{	
		Document doc = XMLUtil.openXMLDocument(cfgStream);

		// longValue truncates toward zero, so 600.9 becomes 600. If the result is not a Double,
		// the previous value is kept.
		Object obj = XMLUtil.runXPathQuery(lookupStrings[10], doc, XPathConstants.NUMBER);
		try 
		{
			if (obj != null && obj instanceof Double)
				this.setMaxUsageTime( ((Double) obj).longValue());
		}		
		catch ( Exception ex) 
		{
			throw ex;
		}
		
		obj = XMLUtil.runXPathQuery(lookupStrings[6], doc, XPathConstants.STRING);
		try 
		{
			// When a String comes back, it replaces any capabilities set earlier.
			if (obj != null && obj instanceof String)
				this.setServiceCapabilities((String) obj);
		}
		catch (Exception ex) 
		{
			throw ex;
		}
	
		// The service properties are located by a two-step path relative to the current context,
		// built from entries 3 and 2.
		XPathQueryBuilder builder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT);
		builder.addElement(lookupStrings[3]);
		builder.addElement(lookupStrings[2]);
		obj = XMLUtil.runXPathQuery(builder.toXPath(), doc, XPathConstants.NODE);
		try 
		{
			// The NODE result is used only if it is also a NodeList; otherwise the service
			// properties keep their previous value.
			if (obj != null && obj instanceof NodeList)
				this.setServiceProperties(XMLUtil.extractProperties((NodeList) obj));
		} 
		catch ( Exception ex) 
		{
			throw ex;
		}

		// Extension elements are matched at any depth, filtered by entries 7, 11 and 12.
		builder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
		builder.addElement(lookupStrings[4]);
		builder.openFilter();
		builder.addFilter(lookupStrings[7], lookupStrings[11], lookupStrings[12]);
		builder.closeFilter();
		
		obj = XMLUtil.runXPathQuery(builder.toXPath(), doc, XPathConstants.NODESET);
		try 
		{
			
			if (obj != null
					&& obj instanceof NodeList)
			{
				NodeList extList = (NodeList) obj;
				for (int i = 0; i < extList.getLength(); i++)
		{							
					Node extNode = extList.item(i);						
					if (extNode.getNodeType() ==  Node.ELEMENT_NODE || EsriProductCode.flag)
					{							
						String extName = XMLUtil.getTextContentOfChildElement(extNode, lookupStrings[5], false);
						String extCapabilities = XMLUtil.getTextContentOfChildElement(extNode, lookupStrings[8], true);
						// Capabilities are recorded before the properties query runs. If that
						// query returns no NodeList, the extension keeps its capabilities but is
						// missing from getAllExtensionNames.
						setExtensionCapabilities(extName, extCapabilities);

						// This query runs relative to the extension node, not the whole document.
						obj = XMLUtil.runXPathQuery(lookupStrings[9], extNode, XPathConstants.NODESET);
						try 
						{
							if (obj != null
									&& obj instanceof NodeList)
								this.setExtensionProperties(extName, XMLUtil.extractProperties((NodeList) obj));
						}
						catch (Exception ex) 
						{
							throw ex;
						}
					}
					if (EsriProductCode.flag)
						break;
				}
			}			
		}
		catch ( Exception ex) 
		{
			throw ex;
		}
	}

	public Map<String, String> getFrameworkProperties() 
	{
		// Returns the live map; it is empty until filled by callers or replaced.
		return frameworkProperties;
	}
	
	public void setFrameworkProperties(Map<String, String> frameworkProperties) 
	{
		// Rejects null, then stores the caller's map reference as is.
		Args.checkForNull(lookupStrings[18], frameworkProperties);
		this.frameworkProperties = frameworkProperties;
	}
	
	public String getProvider() 
	{
		return provider;
	}
	
	public void setProvider(String provider) 
	{
		this.provider = provider;
	}
}
