package com.esri.arcgis.discovery.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Collections;

import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * The keystore of this machine's web server certificate, in the local certificates folder, and its password,
 * kept encrypted in a file beside it.
 */
public class CertificateManager
{
	public static final String LOCAL_CERT_DIR_PATH = PathFinder.getEtcDir(false) + File.separator + "certificates";
	public static final String KEYSTORE_FILE_PATH = LOCAL_CERT_DIR_PATH + File.separator + "arcgis.keystore";
	public static final String KEYSTORE_PASS_FILE_PATH = LOCAL_CERT_DIR_PATH + File.separator + "keystore.pass";
	public static final String DEFAULT_HTTPS_PROTOCOLS = "TLSv1.2,TLSv1.3";
	private static final String JRE_KEYSTORE_PASSWORD = "changeit";

	/** Keeps the password, encrypting it unless it already is. */
	public static void putKeystorePassword(String password) throws Exception
	{
		AESCryptographer cryptographer = new AESCryptographer();
		String encrypted;
		try
		{
			cryptographer.decrypt(password);
			encrypted = password;
		}
		catch (SecurityException e)
		{
			encrypted = cryptographer.encrypt(password);
		}
		new File(LOCAL_CERT_DIR_PATH).mkdirs();
		FileUtil.writeStringToFile(KEYSTORE_PASS_FILE_PATH, encrypted, true);
	}

	/** @return the password, decrypted; a password file that is not encrypted is read as it is */
	public static String getKeystorePassword() throws Exception
	{
		if (KeyUtil.isEncrypted(KEYSTORE_PASS_FILE_PATH))
			return KeyUtil.readAndDecryptKey(KEYSTORE_PASS_FILE_PATH);
		return FileUtil.readFileAsString(KEYSTORE_PASS_FILE_PATH).trim();
	}

	/** Adds the certificates of this machine's keystore to the trusted certificates of the Java runtime. */
	public static void importCertificateToJREKeyStore() throws Exception
	{
		KeyStore machine = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE_FILE_PATH))
		{
			machine.load(in, getKeystorePassword().toCharArray());
		}
		File cacerts = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
		KeyStore jre = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(cacerts))
		{
			jre.load(in, JRE_KEYSTORE_PASSWORD.toCharArray());
		}
		for (String alias : Collections.list(machine.aliases()))
			if (machine.getCertificate(alias) != null)
				jre.setCertificateEntry(alias, machine.getCertificate(alias));
		try (OutputStream out = new FileOutputStream(cacerts))
		{
			jre.store(out, JRE_KEYSTORE_PASSWORD.toCharArray());
		}
	}

	/** @return the HTTPS protocols of the security settings of the store, or of the site's store if null */
	public static String getHttpsProtocolsFromConfigStoreOrDefault(ConfigStore configStore) throws Exception
	{
		SecurityConfig config = getSecurityConfig(configStore);
		String protocols = config == null ? null : config.getHttpsProtocols();
		return protocols == null || protocols.isEmpty() ? DEFAULT_HTTPS_PROTOCOLS : protocols;
	}

	/**
	 * @return the cipher suites of the security settings of the store, or of the site's store if null; empty for
	 *         the web server's own
	 */
	public static String getCipherSuitesFromConfigStoreOrDefault(ConfigStore configStore) throws Exception
	{
		SecurityConfig config = getSecurityConfig(configStore);
		return config == null || config.getCipherSuites() == null ? "" : config.getCipherSuites();
	}

	private static SecurityConfig getSecurityConfig(ConfigStore configStore) throws Exception
	{
		return (configStore != null ? configStore : SiteManager.getInstance().getConfigStore()).getSecurityConfig();
	}
}
