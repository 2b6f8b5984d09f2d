package com.esri.arcgis.discovery.admin.store.file;

import com.esri.arcgis.discovery.admin.services.Folder;

/**
 * The layout of a configuration store in its folder:
 * <pre>
 * site/&lt;stamp&gt;.stamp                    the site's stamp, naming the site the store holds
 * site/site.properties                   the site's key and mode
 * system/properties.json                 the site's system properties
 * system/deployment.json                 the site's deployment settings
 * machines/&lt;MACHINE&gt;.xml                 a machine of the site
 * services/&lt;service&gt;.&lt;type&gt;.xml         a service of the root folder
 * services/&lt;folder&gt;/&lt;service&gt;.&lt;type&gt;.xml a service of a folder
 * security/superuser.json                the primary site administrator
 * security/security-config.json          the security settings
 * certificates/&lt;MACHINE&gt;/                 the backup of a machine's keystore and certificates
 * platformservices/&lt;id&gt;.json             a platform service's configuration
 * platformservices/&lt;id&gt;.status           the state the site gives a platform service
 * license/license.json                   the site's licence
 * asyncjobs/&lt;id&gt;.json                    an asynchronous administrative job
 * logs/settings.json                     the site's log settings
 * relationaldatastoretypes/&lt;id&gt;.json    a relational datastore type registered with the site
 * relationaldatastoretypes/&lt;id&gt;.zip     the archive of its libraries
 * uploads/&lt;id&gt;/&lt;file&gt;                  an item uploaded to the site
 * metrics/&lt;metric&gt;.json                 a usage metric
 * locks/metrics/&lt;metric&gt;                the lock of a metric
 * data/dataspace.xml                     the site's data items
 * iteminfo/[&lt;folder&gt;/]&lt;service&gt;.&lt;type&gt;/iteminfo.json  the item information of a service
 * iteminfo/[&lt;folder&gt;/]&lt;service&gt;.&lt;type&gt;/data/    the files uploaded with it
 * permissions/&lt;resource path&gt;.json       the access control entries of a resource
 * packages/&lt;id&gt;.json                     a package the site created (a KMZ file)
 * kml/&lt;name&gt;                              the backup of a KMZ file
 * directories/&lt;name&gt;.json                a server directory
 * clusters/&lt;cluster&gt;.json                a cluster: its info and the names of its machines
 * startup/[&lt;folder&gt;/]&lt;service&gt;.&lt;type&gt;/&lt;MACHINE&gt;.json  the startup reports of a service's instances on a machine
 * locks/...                              what the cluster, machine, service and site workflow locks are keyed by
 * </pre>
 */
public final class FSConfigStore
{
	public static final String SITE_DIR = "site";
	public static final String STAMP_SUFFIX = ".stamp";
	public static final String SITE_PROPERTIES = SITE_DIR + "/site.properties";
	public static final String SYSTEM_PROPERTIES = "system/properties.json";
	public static final String DEPLOYMENT_CONFIG = "system/deployment.json";
	public static final String MACHINES_DIR = "machines";
	public static final String XML_SUFFIX = ".xml";
	public static final String SERVICES_DIR = "services";
	public static final String SUPER_USER = "security/superuser.json";
	public static final String SECURITY_CONFIG = "security/security-config.json";
	public static final String CERTIFICATES_DIR = "certificates";
	public static final String PLATFORM_SERVICES_DIR = "platformservices";
	public static final String STATUS_SUFFIX = ".status";
	public static final String LICENSE = "license/license.json";
	public static final String ASYNC_JOBS_DIR = "asyncjobs";
	public static final String JSON_SUFFIX = ".json";
	public static final String LOG_SETTINGS = "logs/settings.json";
	public static final String RELATIONAL_DATASTORE_TYPES_DIR = "relationaldatastoretypes";
	public static final String UPLOADS_DIR = "uploads";
	public static final String METRICS_DIR = "metrics";
	public static final String METRIC_LOCKS_DIR = "locks/metrics";
	public static final String DATASPACE = "data/dataspace.xml";
	public static final String ITEM_INFO_DIR = "iteminfo";
	public static final String ITEM_INFO = "iteminfo.json";
	public static final String ITEM_INFO_DATA_DIR = "data";
	public static final String PERMISSIONS_DIR = "permissions";
	public static final String PACKAGES_DIR = "packages";
	public static final String KML_DIR = "kml";
	public static final String DIRECTORIES_DIR = "directories";
	public static final String CLUSTERS_DIR = "clusters";
	public static final String STARTUP_DIR = "startup";
	public static final String LOCKS_DIR = "locks";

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

	public static String service(String folderName, String serviceName, String type)
	{
		return folder(folderName) + "/" + serviceName + "." + type + XML_SUFFIX;
	}

	public static String itemInfo(String folderName, String serviceName, String type)
	{
		return ITEM_INFO_DIR + "/" + (Folder.ROOT.equals(folderName) ? "" : folderName + "/") + serviceName + "." + type;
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

	public static String metric(String metricName)
	{
		return METRICS_DIR + "/" + metricName + JSON_SUFFIX;
	}

	public static String cluster(String clusterName)
	{
		return CLUSTERS_DIR + "/" + clusterName + JSON_SUFFIX;
	}

	public static String startupReports(String folderName, String serviceName, String type, String machineName)
	{
		return STARTUP_DIR + "/" + (Folder.ROOT.equals(folderName) ? "" : folderName + "/") + serviceName + "." + type + "/"
				+ machineName.toUpperCase() + JSON_SUFFIX;
	}
}
