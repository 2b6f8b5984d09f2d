package com.esri.arcgis.discovery.admin.store;

import java.util.Map;
import java.util.List;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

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

	// ---- security

	/** @return the primary site administrator, or null if there is none */
	User getSuperUser() throws AdminException;

	/** @return the security settings, or null if there are none */
	SecurityConfig getSecurityConfig() throws AdminException;

	boolean checkIfKeystoreBackupExists(ServerMachine machine) throws AdminException;

	/**
	 * @param toLocal true to restore the machine's keystore and certificates from the store's backup, false to back
	 *            them up into the store
	 */
	void syncKeyStoreAndCertsWithConfigStore(String machineName, boolean toLocal) throws AdminException;

	// ---- the site's workflow lock, platform services and licence

	/**
	 * Takes the lock that one workflow of the site's machines at a time holds.
	 *
	 * @param maxWaitMillis how long to wait for the lock before failing
	 */
	void acquireSiteWorkflowLock(long maxWaitMillis) throws AdminException;

	void releaseSiteWorkflowLock();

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
}
