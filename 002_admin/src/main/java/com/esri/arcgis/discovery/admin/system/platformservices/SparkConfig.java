package com.esri.arcgis.discovery.admin.system.platformservices;

import java.io.File;

import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.util.FileUtil;

/**
 * Writes the configuration that the Spark master of this machine reads from its configuration folder, the folder
 * Spark's processes get in the environment variable SPARK_CONF_DIR.
 */
public class SparkConfig
{
	private static final String CONF_DIR_VARIABLE = "SPARK_CONF_DIR";
	private static final String DEFAULTS_FILE = "spark-defaults.conf";

	/**
	 * Writes the master's configuration: authentication with the secret key, and when SSL is on, the web UI over
	 * HTTPS with this machine's keystore.
	 *
	 * @param preserveConf true to keep a configuration that is already there
	 * @param secretKey the secret key that the master's authentication takes
	 */
	public static void configSparkMaster(boolean ssl, boolean preserveConf, String secretKey) throws Exception
	{
		File conf = new File(Spark.environment.get(CONF_DIR_VARIABLE), DEFAULTS_FILE);
		if (preserveConf && conf.exists())
			return;
		StringBuilder sb = new StringBuilder();
		sb.append("spark.authenticate true\n");
		sb.append("spark.authenticate.secret ").append(secretKey).append('\n');
		sb.append("spark.ssl.enabled ").append(ssl).append('\n');
		if (ssl)
		{
			sb.append("spark.ssl.keyStore ").append(CertificateManager.KEYSTORE_FILE_PATH).append('\n');
			sb.append("spark.ssl.keyStorePassword ").append(CertificateManager.getKeystorePassword()).append('\n');
			sb.append("spark.ssl.keyStoreType PKCS12\n");
		}
		conf.getParentFile().mkdirs();
		FileUtil.writeStringToFile(conf.getPath(), sb.toString(), true);
	}
}
