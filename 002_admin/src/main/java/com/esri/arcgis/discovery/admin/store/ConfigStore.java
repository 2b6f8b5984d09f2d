package com.esri.arcgis.discovery.admin.store;

import java.io.InputStream;
import java.util.Map;
import java.util.List;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.admin.uploads.Item;

/**
 * The configuration store of a site: the documents the machines of the site share.
 */
public interface ConfigStore
{
	// ---- the store and its site

	/** Checks that the store holds a site, the one the connection names if it names one. */
	void validate(ConfigStoreConnection storeConn) throws AdminException;

	/** Checks that a site can be created in the store. */
	void validateWithoutSiteStamp(ConfigStoreConnection storeConn) throws AdminException;

	/** Opens the site the store holds, and gives the connection the site's stamp. */
	void connect(ConfigStoreConnection storeConn) throws AdminException;

	void connect(ConfigStoreConnection storeConn, boolean preserveCache) throws AdminException;

	/** Creates a new site in the store, opens it, and gives the connection the site's stamp. */
	void createSite(ConfigStoreConnection storeConn) throws AdminException;

	/** @return the site's secret key */
	String getSiteKey() throws AdminException;

	SiteMode.SITE_MODE getSiteMode() throws AdminException;

	void putSiteMode(SiteMode.SITE_MODE mode, boolean copyConfigLocal) throws AdminException;

	SystemProperties getSystemProperties() throws AdminException;

	/** @return the password the site's machines share, or null if the site has none */
	String getSitePassword() throws AdminException;

	/** @return the site's log settings, or null if none were saved */
	LogConfig getLogConfig() throws AdminException;

	void putLogConfig(LogConfig logConfig) throws AdminException;
	/** @return the site's deployment settings, or null if it has none */
	DeploymentConfig getDeploymentConfig() throws AdminException;

	void putDeploymentConfig(DeploymentConfig config) throws AdminException;

	// ---- machines

	/** @return the machine, or null if the site has no machine of that name */
	ServerMachine getServerMachine(String machineName) throws AdminException;

	/** @return the configuration of the machine, or null if the site has no machine of that name */
	ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException;

	void putServerMachine(ServerMachine machine) throws AdminException;

	void deleteServerMachine(String machineName) throws AdminException;

	ServerMachine[] getAllServerMachines() throws AdminException;

	// ---- services

	Folder[] getAllFolders() throws AdminException;

	Service[] getAllServices(String folderName) throws AdminException;

	/** @return the folder, or null if the site has no folder of that name */
	Folder getFolder(String folderName) throws AdminException;

	boolean existsFolder(String folderName) throws AdminException;

	void putFolder(Folder folder) throws AdminException;

	/** @return the service, or null if the folder has no such service */
	Service getService(String folderName, String serviceName, String type) throws AdminException;

	void putService(String folderName, Service service) throws AdminException;

	// ---- packages and server directories

	/** Deletes the service with its item information. */
	void deleteService(String folderName, String serviceName, String type) throws AdminException;

	/** @return the service's item information, empty if it has none */
	ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String type) throws AdminException;

	void putServiceItemInfo(String folderName, String serviceName, String type, ServiceItemInfo itemInfo)
			throws AdminException;

	/** @return the paths, relative to the service's uploaded files, of each file uploaded with its item information */
	String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String type)
			throws AdminException;

	/** @return the content of an uploaded file, or null if there is none at the path */
	ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName, String type,
			String path) throws AdminException;

	void putServiceItemInfoUploadedContent(String folderName, String serviceName, String type, String path,
			InputStream content) throws AdminException;

	// ---- packages and server directories

	/** @return the packages the site created, such as KMZ files */
	Item[] getAllPkgs() throws AdminException;

	void putPkg(Item item) throws AdminException;

	boolean existsPkg(String itemID) throws AdminException;

	/** @return true if the store keeps a backup of the files the site creates in its server directories */
	boolean doBackupServerDirectories() throws AdminException;

	/** Keeps a backup of the KMZ file of the package. */
	void putKmzBackup(String kmzItemName, String pathToKmz) throws AdminException;

	ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException;

	// ---- relational datastore types and uploaded items

	RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException;

	/** @return the type, or null if the site has none of that ID */
	RelationalDatastoreType getRelationalDatastoreType(String id) throws AdminException;

	void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException;

	void removeRelationalDatastoreType(String id) throws AdminException;

	/** @return the content of a file kept with the relational datastore types, or null if there is none of that name */
	InputStream getRelationalDatastoreTypeFile(String fileName) throws AdminException;

	void putRelationalDatastoreTypeFile(String fileName, InputStream content) throws AdminException;

	void removeRelationalDatastoreTypeFile(String fileName) throws AdminException;

	/** @return the item uploaded to the site, its path on the server being its folder, or null if there is none of that ID */
	Item getUploadedItem(String itemID) throws AdminException;

	// ---- security

	/** @return the primary site administrator, or null if there is none */
	User getSuperUser() throws AdminException;

	/** Keeps the user as the primary site administrator. */
	void putSuperUser(User user) throws AdminException;

	/** @return the security settings, or null if there are none */
	SecurityConfig getSecurityConfig() throws AdminException;

	/** Deletes the access control entries of the resource at the path. */
	void deletePermissions(String resourcePath) throws AdminException;

	boolean checkIfKeystoreBackupExists(ServerMachine machine) throws AdminException;

	/**
	 * @param toLocal true to restore the machine's keystore and certificates from the store's backup, false to back
	 *            them up into the store
	 */
	void syncKeyStoreAndCertsWithConfigStore(String machineName, boolean toLocal) throws AdminException;

	// ---- the site's workflow lock, platform services and licence

	List<PlatformService> getAllPlatformServices() throws AdminException;

	/** @return the platform service, or null if the site has none of that ID */
	PlatformService getPlatformService(String id) throws AdminException;

	void putPlatformService(PlatformService service) throws AdminException;

	/** @return the state the site gives the platform service; STOPPED until it is first started */
	State getPlatformServiceStatus(String id) throws AdminException;

	void putPlatformServiceStatus(PlatformService service, State state) throws AdminException;

	/** @return the licence the site holds, or null if it holds none */
	String getLicense() throws AdminException;

	// ---- asynchronous administrative jobs

	void putAsyncJob(String jobId) throws AdminException;

	String[] getAllAsyncJobs() throws AdminException;

	void putAsyncJobName(String jobId, String name) throws AdminException;

	String getAsyncJobName(String jobId) throws AdminException;

	void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException;

	/** @return the job's status, or null before it runs */
	AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException;

	void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException;

	Object getAsyncJobAttr(String jobId, String key) throws AdminException;

	Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException;

	void putAsyncJobMessage(String jobId, String message) throws AdminException;

	String[] getAsyncJobMessages(String jobId) throws AdminException;

	void putAsyncJobError(String jobId, String error) throws AdminException;

	String[] getAsyncJobErrors(String jobId) throws AdminException;

	void putAsyncJobResult(String jobId, Object result) throws AdminException;

	/** @return the job's result, or null while it has none */
	Object getAsyncJobResult(String jobId) throws AdminException;

	// ---- usage metrics

	Metric[] getAllMetrics() throws AdminException;

	boolean existsMetric(String metricName) throws AdminException;

	/** @return the metric, or null if the site has no metric of that name */
	Metric getMetric(String metricName) throws AdminException;

	void putMetric(Metric metric) throws AdminException;

	void removeMetric(String metricName) throws AdminException;

	/** Takes the site-wide lock of the metric, waiting at most the given time for it. */
	void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException;

	void releaseMetricLock(String metricName) throws AdminException;

	// ---- the dataspace

	/** @return the site's data items, none if the site has none yet */
	Dataspace getDataspace() throws AdminException;

	void putDataspace(Dataspace dataspace) throws AdminException;

	// ---- clusters

	Cluster[] getAllClusters() throws AdminException;

	ClusterInfo[] getAllClusterInfos() throws AdminException;

	boolean existsCluster(String clusterName) throws AdminException;

	/** @return the cluster with its machines, or null if the site has no cluster of that name */
	Cluster getCluster(String clusterName) throws AdminException;

	/** @return the cluster's info, or null if the site has no cluster of that name */
	ClusterInfo getClusterInfo(String clusterName) throws AdminException;

	/** @return the cluster the machine belongs to, or null if it belongs to none */
	Cluster getClusterForMachine(String machineName) throws AdminException;

	String[] getClusterMachineNames(String clusterName) throws AdminException;

	/** Writes the cluster's info, keeping its machines. */
	void putClusterInfo(ClusterInfo clusterInfo) throws AdminException;

	void putClusterMachine(String clusterName, String machineName) throws AdminException;

	void removeClusterMachine(String clusterName, String machineName) throws AdminException;

	void removeCluster(String clusterName) throws AdminException;

	// ---- locks: a thread may take a lock it holds again; each acquire is matched by a release

	void acquireClusterLock(String clusterName, long timeoutMillis) throws AdminException;

	void releaseClusterLock(String clusterName);

	void acquireClusterMachineLock(String clusterName, String machineName, long timeoutMillis) throws AdminException;

	void releaseClusterMachineLock(String clusterName, String machineName);

	void acquireServerMachineLock(String machineName, long timeoutMillis) throws AdminException;

	void releaseServerMachineLock(String machineName);

	/** Takes the lock of the site-wide operations (such as starting all clusters). */
	void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException;

	void releaseSiteWorkflowLock();

	void acquireServiceLock(String folderName, String serviceName, String type, long timeoutMillis) throws AdminException;

	void releaseServiceLock(String folderName, String serviceName, String type);

	// ---- service startup reports: kept, per service and machine, from their activation to their deactivation

	/**
	 * Starts keeping the startup reports of the service's instances on the machine, none yet.
	 *
	 * @param expectedReports how many instances are to report
	 */
	void activateServiceStartupReports(String folderName, String serviceName, String type, String machineName,
			int expectedReports) throws AdminException;

	boolean isServiceStartupReportsActive(String folderName, String serviceName, String type, String machineName)
			throws AdminException;

	int getNumberOfReports(String folderName, String serviceName, String type, String machineName) throws AdminException;

	ServiceStartupReport[] getAllServiceStartupReports(String folderName, String serviceName, String type,
			String machineName) throws AdminException;

	/** Keeps the report, if the reports of the service on the machine are active. */
	void putServiceStartupReport(String folderName, String serviceName, String type, String machineName,
			ServiceStartupReport report) throws AdminException;

	void deactivateServiceStartupReports(String folderName, String serviceName, String type, String machineName)
			throws AdminException;

	// ---- more of the site

	void putServerDir(ServerDirectory serverDirectory) throws AdminException;

	/** @return true if the machines copy the site's configuration locally while the site is read-only */
	boolean isCopyConfigLocal() throws AdminException;
}
