package com.esri.arcgis.discovery.admin.store.file;

import com.esri.arcgis.discovery.admin.services.Folder;

/**
 * The layout of a configuration store in its folder:
 * <pre>
 * site/&lt;stamp&gt;.stamp                    the site's stamp, naming the site the store holds
 * site/site.properties                   the site's key and mode
 * system/properties.json                 the site's system properties
 * machines/&lt;MACHINE&gt;.xml                 a machine of the site
 * services/&lt;service&gt;.&lt;type&gt;.xml         a service of the root folder
 * services/&lt;folder&gt;/&lt;service&gt;.&lt;type&gt;.xml a service of a folder
 * security/superuser.json                the primary site administrator
 * security/security-config.json          the security settings
 * certificates/&lt;MACHINE&gt;/                 the backup of a machine's keystore and certificates
 * locks/workflow                         the lock of the site's workflows
 * platformservices/&lt;id&gt;.json             a platform service's configuration
 * platformservices/&lt;id&gt;.status           the state the site gives a platform service
 * license/license.json                   the site's licence
 * asyncjobs/&lt;id&gt;.json                    an asynchronous administrative job
 * </pre>
 */
public final class FSConfigStore
{
	public static final String SITE_DIR = "site";
	public static final String STAMP_SUFFIX = ".stamp";
	public static final String SITE_PROPERTIES = SITE_DIR + "/site.properties";
	public static final String SYSTEM_PROPERTIES = "system/properties.json";
	public static final String MACHINES_DIR = "machines";
	public static final String XML_SUFFIX = ".xml";
	public static final String SERVICES_DIR = "services";
	public static final String SUPER_USER = "security/superuser.json";
	public static final String SECURITY_CONFIG = "security/security-config.json";
	public static final String CERTIFICATES_DIR = "certificates";
	public static final String WORKFLOW_LOCK = "locks/workflow";
	public static final String PLATFORM_SERVICES_DIR = "platformservices";
	public static final String STATUS_SUFFIX = ".status";
	public static final String LICENSE = "license/license.json";
	public static final String ASYNC_JOBS_DIR = "asyncjobs";
	public static final String JSON_SUFFIX = ".json";

	private FSConfigStore()
	{
	}

	public static String machine(String machineName)
	{
		return MACHINES_DIR + "/" + machineName.toUpperCase() + XML_SUFFIX;
	}

	public static String folder(String folderName)
	{
		return Folder.ROOT.equals(folderName) ? SERVICES_DIR : SERVICES_DIR + "/" + folderName;
	}

	public static String certificates(String machineName)
	{
		return CERTIFICATES_DIR + "/" + machineName.toUpperCase();
	}

	public static String platformService(String id)
	{
		return PLATFORM_SERVICES_DIR + "/" + id + JSON_SUFFIX;
	}

	public static String platformServiceStatus(String id)
	{
		return PLATFORM_SERVICES_DIR + "/" + id + STATUS_SUFFIX;
	}

	public static String asyncJob(String jobId)
	{
		return ASYNC_JOBS_DIR + "/" + jobId + JSON_SUFFIX;
	}
}
