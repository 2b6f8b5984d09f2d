package com.esri.arcgis.discovery.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads the settings of the Tomcat web server from its conf/server.xml.
 */
public class TomcatUtil
{
	/** @return the server.xml of the Tomcat installed in the folder */
	public static File getServerXml(String webServerHomeDir)
	{
		return new File(webServerHomeDir, "conf" + File.separator + "server.xml");
	}

	/** @return the connector of the server.xml that has SSL enabled, or null if none has */
	public static Element getSSLConnector(Document serverXml)
	{
		NodeList connectors = serverXml.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++)
		{
			Element connector = (Element) connectors.item(i);
			if ("true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")))
				return connector;
		}
		return null;
	}

	/** @return the port of the HTTPS connector, or -1 if there is none */
	public static int getHttpsPortNumber(String webServerHomeDir) throws Exception
	{
		Element connector = getSSLConnector(XMLUtil.openXMLDocument(getServerXml(webServerHomeDir).getPath()));
		return connector == null ? -1 : Integer.parseInt(connector.getAttribute("port"));
	}

	/** @return the attributes of the HTTPS connector, such as keyAlias; none if there is no such connector */
	public static Map<String, String> getSSLConfig(String webServerHomeDir) throws Exception
	{
		Map<String, String> config = new HashMap<String, String>();
		Element connector = getSSLConnector(XMLUtil.openXMLDocument(getServerXml(webServerHomeDir).getPath()));
		if (connector != null)
		{
			NamedNodeMap attributes = connector.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
				config.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return config;
	}

	/** @return the port of the HTTPS connector of the Tomcat installed in the folder, or -1 if it has none or no server.xml */
	public static int isSSLEnabled(String webServerHomeDir) throws Exception
	{
		return getServerXml(webServerHomeDir).exists() ? getHttpsPortNumber(webServerHomeDir) : -1;
	}

	/** @return the URL with the https scheme in place of http */
	public static String convertToHttpsURL(String url)
	{
		return url.startsWith("http://") ? "https://" + url.substring("http://".length()) : url;
	}
}
