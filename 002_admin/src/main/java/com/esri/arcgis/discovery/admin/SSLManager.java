package com.esri.arcgis.discovery.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

/**
 * SSL of this machine's web server: its keystore, and its HTTPS connector.
 */
public class SSLManager
{
	public static final String DEFAULT_CERTIFICATE_ALIAS = "selfsignedcertificate";
	public static final int DEFAULT_HTTPS_PORT = 6443;

	/**
	 * Checks that the machine's keystore opens with its password; a machine without a keystore gets one with a
	 * self-signed certificate for its name.
	 */
	public static void validateKeyStore(ServerMachine machine) throws Exception
	{
		String password = CertificateManager.getKeystorePassword();
		File keystore = new File(CertificateManager.KEYSTORE_FILE_PATH);
		if (!keystore.exists())
		{
			String alias = machine.getWebServerCertificateAlias() != null ? machine.getWebServerCertificateAlias()
					: DEFAULT_CERTIFICATE_ALIAS;
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=" + machine.getMachineName(), "-storetype", "PKCS12", "-keystore",
					keystore.getPath(), "-storepass", password).inheritIO().start();
			if (process.waitFor() != 0)
				throw new AdminException("keytool exited with " + process.exitValue());
		}
		try (InputStream in = new FileInputStream(keystore))
		{
			KeyStore.getInstance("PKCS12").load(in, password.toCharArray());
		}
	}

	/**
	 * Sets the connectors of this machine's web server: an HTTPS connector with the certificate of the alias, the
	 * protocols and the cipher suites when SSL is enabled, and the HTTP connectors only when HTTP is enabled.
	 *
	 * @param startWebServer whether to start the web server afterwards
	 * @param hstsEnabled whether HTTP Strict Transport Security is on: then HTTP is off
	 */
	public static void enableSSLLocal(boolean sslEnabled, String certAlias, ServerMachine machine, boolean startWebServer,
			boolean httpEnabled, boolean hstsEnabled, String httpsProtocols, String cipherSuites) throws Exception
	{
		String home = PathFinder.getWebServerHomeDir(false);
		Document serverXml = XMLUtil.openXMLDocument(TomcatUtil.getServerXml(home).getPath());
		Element https = TomcatUtil.getSSLConnector(serverXml);
		NodeList connectors = serverXml.getElementsByTagName("Connector");
		Element service = (Element) serverXml.getElementsByTagName("Service").item(0);
		for (int i = connectors.getLength() - 1; i >= 0; i--)
			if (connectors.item(i) != https && (!httpEnabled || hstsEnabled))
				connectors.item(i).getParentNode().removeChild(connectors.item(i));
		if (!sslEnabled)
		{
			if (https != null)
				https.getParentNode().removeChild(https);
		}
		else
		{
			if (https == null)
			{
				https = serverXml.createElement("Connector");
				https.setAttribute("port", String.valueOf(DEFAULT_HTTPS_PORT));
				service.insertBefore(https, serverXml.getElementsByTagName("Engine").item(0));
			}
			https.setAttribute("protocol", "org.apache.coyote.http11.Http11NioProtocol");
			https.setAttribute("SSLEnabled", "true");
			https.setAttribute("scheme", "https");
			https.setAttribute("secure", "true");
			https.setAttribute("keystoreFile", CertificateManager.KEYSTORE_FILE_PATH);
			https.setAttribute("keystorePass", CertificateManager.getKeystorePassword());
			https.setAttribute("keystoreType", "PKCS12");
			https.setAttribute("keyAlias", certAlias != null ? certAlias : DEFAULT_CERTIFICATE_ALIAS);
			https.setAttribute("sslEnabledProtocols", httpsProtocols);
			if (cipherSuites != null && !cipherSuites.isEmpty())
				https.setAttribute("ciphers", cipherSuites);
		}
		XMLUtil.writeXMLDocument(serverXml, TomcatUtil.getServerXml(home).getPath());
		if (startWebServer)
			WebServerUtil.startServer(home);
	}
}
