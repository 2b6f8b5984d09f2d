/*
 * Reads and writes a site's configuration as documents in a file-system store: Java properties for
 * the site itself, JSON for most records, and XML for machines, services and the dataspace. The
 * persistence class is loaded reflectively from the connection in open and becomes this instance's
 * store only in connect or createSite; every later read, write, list, exists or delete goes
 * through it. A site exists when a stamp file is present under the site directory. Job, cluster,
 * startup-report and site-property documents are changed by reading, altering and writing back the
 * whole document, mostly inside synchronized methods. Workflow locks pair a process-wide
 * ReentrantLock with a lock file in the store, so threads of one process and other machines of the
 * site exclude each other.
 */
package com.esri.arcgis.discovery.admin.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.FileUtil;

/**
 * The configuration store of a site. It keeps its documents, laid out as {@link FSConfigStore} says, through the
 * persistence that the connection names: {@link FSConfigPersistence} for a store of type FILESYSTEM.
 */
public class ServerConfigStore implements ConfigStore
{
	/**
	 * Keys of the site properties document.
	 */
	private static final String SITE_KEY = "siteKey";
	private static final String SITE_PASSWORD = "sitePassword";
	private static final String SITE_MODE = "siteMode";
	private static final String COPY_CONFIG_LOCAL = "copyConfigLocal";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	/**
	 * Keys of an async job's JSON document; JOB_NAME and DIR_NAME share the string "name" but are
	 * used in different documents.
	 */
	private static final String JOB_NAME = "name";
	private static final String JOB_STATUS = "status";
	private static final String JOB_ATTRIBUTES = "attributes";
	private static final String JOB_MESSAGES = "messages";
	private static final String JOB_ERRORS = "errors";
	private static final String JOB_RESULT = "result";
	/**
	 * Keys of a package's JSON document.
	 */
	private static final String ITEM_ID = "itemID";
	private static final String ITEM_NAME = "itemName";
	/**
	 * Keys of a server directory's JSON document.
	 */
	private static final String DIR_NAME = "name";
	private static final String DIR_PHYSICAL_PATH = "physicalPath";
	private static final String DIR_TYPE = "directoryType";
	/**
	 * Keys of a cluster's JSON document, with the protocol keys of its nested protocol object
	 * below.
	 */
	private static final String CLUSTER_NAME = "clusterName";
	private static final String CLUSTER_STATE = "configuredState";
	private static final String CLUSTER_PROTOCOL = "protocol";
	private static final String CLUSTER_MACHINES = "machines";
	private static final String PROTOCOL_TYPE = "type";
	private static final String PROTOCOL_TCP_PORT = "tcpClusterPort";
	private static final String PROTOCOL_MCAST_ADDRESS = "multicastAddress";
	private static final String PROTOCOL_MCAST_PORT = "multicastPort";
	/**
	 * Keys of a startup-reports document: the expected count and the array of reports.
	 */
	private static final String REPORTS_EXPECTED = "expected";
	private static final String REPORTS = "reports";
	private static final String REPORT_STATE = "state";
	private static final String REPORT_MESSAGE = "message";

	/**
	 * Stays null until connect or createSite sets it; the document methods dereference it, so they
	 * must not be called before one of those succeeds.
	 */
	private FSConfigPersistence persistence = null;
	/** The metric locks this store holds, by metric name */
	private final Map<String, FSLock> metricLocks = new Hashtable<String, FSLock>();
	/** The cluster, machine, service and site workflow locks of this process, by the path of what they lock */
	private static final Map<String, ReentrantLock> locks = new HashMap<String, ReentrantLock>();
	/** The lock files in the store that this process holds for them, which the site's other machines see */
	private static final Map<String, FSLock> fileLocks = new Hashtable<String, FSLock>();

	/**
	 * A change applied to a job's JSON object between the read and the write in updateAsyncJob.
	 */
	private interface JobChange
	{
		void apply(JSONObject job);
	}

	// ---- the store and its site

	private static FSConfigPersistence open(ConfigStoreConnection storeConn) throws AdminException
	{
		// Only FILESYSTEM stores are accepted; any other type is rejected before a class is
		// loaded.
		if (storeConn.getType() != ConfigStoreType.FILESYSTEM)
			throw new AdminException(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(storeConn.getType(), ConfigStoreType.FILESYSTEM).message());
		try
		{
			// The persistence class named by the connection is loaded reflectively and must have a
			// public constructor taking the connection string; a missing class, a missing
			// constructor or a class that is not an FSConfigPersistence all end up wrapped in
			// AdminException.
			return (FSConfigPersistence) Class.forName(storeConn.getConfigStoreClass()).getConstructor(String.class)
					.newInstance(storeConn.getConnectionString());
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	/**
	 * The site stamp is the name of a file under the site directory that ends in STAMP_SUFFIX; the
	 * suffix is cut off and the rest returned. With no such file it returns null, and with several
	 * the first one listed is taken.
	 */
	private static String readStamp(FSConfigPersistence store)
	{
		String[] stamps = store.list(FSConfigStore.SITE_DIR, FSConfigStore.STAMP_SUFFIX);
		return stamps.length == 0 ? null : stamps[0].substring(0, stamps[0].length() - FSConfigStore.STAMP_SUFFIX.length());
	}

	/**
	 * Fails when the store has no site, or when the connection already carries a stamp that
	 * differs from the store's, which means the store now holds another site.
	 */
	public void validate(ConfigStoreConnection storeConn) throws AdminException
	{
		String stamp = readStamp(open(storeConn));
		if (stamp == null || (storeConn.getSiteStamp() != null && !storeConn.getSiteStamp().equals(stamp)))
			throw new InvalidSiteException(AgsadminLogCode.SITE_NOT_FOUND.params(storeConn.getConnectionString()).message());
	}

	/**
	 * The result of mkdirs is ignored; the check after it decides, so a directory that already
	 * exists passes as long as it is writable.
	 */
	public void validateWithoutSiteStamp(ConfigStoreConnection storeConn) throws AdminException
	{
		File dir = open(storeConn).getFile("");
		dir.mkdirs();
		if (!dir.isDirectory() || !dir.canWrite())
			throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_WRITABLE.params(storeConn.getConnectionString()));
	}

	public void connect(ConfigStoreConnection storeConn) throws AdminException
	{
		connect(storeConn, true);
	}

	/**
	 * The stamp is copied to the connection before the store becomes current, so a store without a
	 * site throws and leaves the previous persistence in place.
	 */
	public void connect(ConfigStoreConnection storeConn, boolean preserveCache) throws AdminException
	{
		FSConfigPersistence store = open(storeConn);
		String stamp = readStamp(store);
		if (stamp == null)
			throw new InvalidSiteException(AgsadminLogCode.SITE_NOT_FOUND.params(storeConn.getConnectionString()).message());
		storeConn.setSiteStamp(stamp);
		persistence = store;
	}

	/**
	 * Refuses a store that already has a stamp. It writes the site properties first and the stamp
	 * file last, so until the stamp exists, connect and validate still treat the store as having
	 * no site.
	 */
	public void createSite(ConfigStoreConnection storeConn) throws AdminException
	{
		FSConfigPersistence store = open(storeConn);
		if (readStamp(store) != null)
			throw new AdminException(AgsadminLogCode.SITE_ALREADY_EXISTS.params(storeConn.getConnectionString()));
		String stamp = UUID.randomUUID().toString();
		Properties site = new Properties();
		site.setProperty(SITE_KEY, UUID.randomUUID().toString());
		site.setProperty(SITE_PASSWORD, UUID.randomUUID().toString());
		site.setProperty(SITE_MODE, SiteMode.SITE_MODE.EDITABLE.name());
		// Must be set before the writes below, because writeProperties and write go through the
		// field.
		persistence = store;
		writeProperties(FSConfigStore.SITE_PROPERTIES, site);
		write(FSConfigStore.SITE_DIR + "/" + stamp + FSConfigStore.STAMP_SUFFIX, new Date().toString());
		storeConn.setSiteStamp(stamp);
	}

	public String getSiteKey() throws AdminException
	{
		return readProperties(FSConfigStore.SITE_PROPERTIES).getProperty(SITE_KEY);
	}

	public SiteMode.SITE_MODE getSiteMode() throws AdminException
	{
		// A missing mode property defaults to EDITABLE; an unknown name makes valueOf throw
		// IllegalArgumentException, which is not wrapped.
		return SiteMode.SITE_MODE.valueOf(readProperties(FSConfigStore.SITE_PROPERTIES).getProperty(SITE_MODE,
				SiteMode.SITE_MODE.EDITABLE.name()));
	}

	/**
	 * Read-modify-write of the whole properties document; synchronized only against other callers
	 * of this instance, not against other processes.
	 */
	public synchronized void putSiteMode(SiteMode.SITE_MODE mode, boolean copyConfigLocal) throws AdminException
	{
		Properties site = readProperties(FSConfigStore.SITE_PROPERTIES);
		site.setProperty(SITE_MODE, mode.name());
		site.setProperty(COPY_CONFIG_LOCAL, String.valueOf(copyConfigLocal));
		writeProperties(FSConfigStore.SITE_PROPERTIES, site);
	}

	public SystemProperties getSystemProperties() throws AdminException
	{
		String text = read(FSConfigStore.SYSTEM_PROPERTIES);
		// A missing system properties document yields default SystemProperties instead of null.
		return text == null ? new SystemProperties() : new SystemProperties(text);
	}

	public String getSitePassword() throws AdminException
	{
		return readProperties(FSConfigStore.SITE_PROPERTIES).getProperty(SITE_PASSWORD);
	}

	public LogConfig getLogConfig() throws AdminException
	{
		String text = read(FSConfigStore.LOG_SETTINGS);
		return text == null ? null : LogConfig.fromJSONString(text);
	}

	public void putLogConfig(LogConfig logConfig) throws AdminException
	{
		write(FSConfigStore.LOG_SETTINGS, logConfig.toJSON().toString(2));
	}

	public DeploymentConfig getDeploymentConfig() throws AdminException
	{
		String text = read(FSConfigStore.DEPLOYMENT_CONFIG);
		return text == null ? null : DeploymentConfig.fromJSON(new JSONObject(text));
	}

	public void putDeploymentConfig(DeploymentConfig config) throws AdminException
	{
		write(FSConfigStore.DEPLOYMENT_CONFIG, config.toJSON().toString(2));
	}

	// ---- machines

	public ServerMachine getServerMachine(String machineName) throws AdminException
	{
		Document doc = readXML(FSConfigStore.machine(machineName));
		// A null document from readXML means no such machine and gives null.
		return doc == null ? null : XMLSerializer.xmlToServerMachine(doc.getDocumentElement());
	}

	public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException
	{
		// The machine itself is returned as its configuration.
		return getServerMachine(machineName);
	}

	public void putServerMachine(ServerMachine machine) throws AdminException
	{
		try
		{
			// A new empty DOM document gets the serializer's element as its root; parser
			// configuration and write failures are wrapped in AdminException.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(XMLSerializer.serverMachineToXML(machine, doc));
			persistence.writeXML(FSConfigStore.machine(machine.getMachineName()), doc);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	public void deleteServerMachine(String machineName) throws AdminException
	{
		delete(FSConfigStore.machine(machineName));
	}

	public ServerMachine[] getAllServerMachines() throws AdminException
	{
		// Listed names keep their suffix, so each can be appended to the directory to form the
		// path that is read.
		String[] names = persistence.list(FSConfigStore.MACHINES_DIR, FSConfigStore.XML_SUFFIX);
		ServerMachine[] machines = new ServerMachine[names.length];
		for (int i = 0; i < names.length; i++)
			machines[i] = XMLSerializer.xmlToServerMachine(readXML(FSConfigStore.MACHINES_DIR + "/" + names[i]).getDocumentElement());
		return machines;
	}

	// ---- services

	public Folder[] getAllFolders() throws AdminException
	{
		// With a null suffix every entry of the services directory counts as a folder. The root
		// folder is prepended, so two entries give three folders with root first.
		String[] names = persistence.list(FSConfigStore.SERVICES_DIR, null);
		Folder[] folders = new Folder[names.length + 1];
		folders[0] = new Folder(Folder.ROOT);
		for (int i = 0; i < names.length; i++)
			folders[i + 1] = new Folder(names[i]);
		return folders;
	}

	public Service[] getAllServices(String folderName) throws AdminException
	{
		String dir = FSConfigStore.folder(folderName);
		String[] names = persistence.list(dir, FSConfigStore.XML_SUFFIX);
		Service[] services = new Service[names.length];
		for (int i = 0; i < names.length; i++)
			services[i] = XMLSerializer.xmlToService(readXML(dir + "/" + names[i]).getDocumentElement());
		return services;
	}

	public Folder getFolder(String folderName) throws AdminException
	{
		return existsFolder(folderName) ? new Folder(folderName) : null;
	}

	public boolean existsFolder(String folderName) throws AdminException
	{
		// The root folder is always reported as existing without asking the store; any other
		// folder must be a directory there.
		return Folder.ROOT.equals(folderName) || persistence.getFile(FSConfigStore.folder(folderName)).isDirectory();
	}

	public void putFolder(Folder folder) throws AdminException
	{
		// mkdirs makes missing parents too; an existing folder is left as it is.
		persistence.getFile(FSConfigStore.folder(folder.getName())).mkdirs();
	}

	public Service getService(String folderName, String serviceName, String type) throws AdminException
	{
		Document doc = readXML(FSConfigStore.service(folderName, serviceName, type));
		return doc == null ? null : XMLSerializer.xmlToService(doc.getDocumentElement());
	}

	public void putService(String folderName, Service service) throws AdminException
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(XMLSerializer.serviceToXML(service, doc));
			persistence.writeXML(FSConfigStore.service(folderName, service.getName(), service.getType()), doc);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	// ---- packages and server directories

	public void deleteService(String folderName, String serviceName, String type) throws AdminException
	{
		delete(FSConfigStore.service(folderName, serviceName, type));
		// Removes the service's item-info location as well as its document.
		delete(FSConfigStore.itemInfo(folderName, serviceName, type));
	}

	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String type) throws AdminException
	{
		String text = read(FSConfigStore.itemInfo(folderName, serviceName, type) + "/" + FSConfigStore.ITEM_INFO);
		// A missing item info becomes an empty JSON object rather than null.
		return new ServiceItemInfo(text == null ? "{}" : text);
	}

	public void putServiceItemInfo(String folderName, String serviceName, String type, ServiceItemInfo itemInfo)
			throws AdminException
	{
		write(FSConfigStore.itemInfo(folderName, serviceName, type) + "/" + FSConfigStore.ITEM_INFO, itemInfo.toString());
	}

	private File getUploadedFile(String folderName, String serviceName, String type, String path)
	{
		// Uploaded files live in the data directory inside the service's item info, and the
		// relative path is appended as given; an empty path yields the data directory itself.
		return persistence.getFile(FSConfigStore.itemInfo(folderName, serviceName, type) + "/" + FSConfigStore.ITEM_INFO_DATA_DIR + "/" + path);
	}

	public String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String type)
			throws AdminException
	{
		Path data = getUploadedFile(folderName, serviceName, type, "").toPath();
		// A service with no data directory has no uploads, which gives an empty array.
		if (!Files.isDirectory(data))
			return new String[0];
		try (Stream<Path> files = Files.walk(data))
		{
			// Only regular files are kept, as paths relative to the data directory, and sorted;
			// for example "b.txt" and "a/c.txt" come back as "a/c.txt" then "b.txt". The walk
			// stream is closed by the try block.
			return files.filter(Files::isRegularFile).map(f -> data.relativize(f).toString()).sorted().toArray(String[]::new);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName,
			String type, String path) throws AdminException
	{
		File file = getUploadedFile(folderName, serviceName, type, path);
		try
		{
			// The stream opened here passes to the returned content and is not closed here; a path
			// that is not a regular file gives null.
			return file.isFile() ? new ServiceItemInfo.UploadContent(new FileInputStream(file)) : null;
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	public void putServiceItemInfoUploadedContent(String folderName, String serviceName, String type, String path,
			InputStream content) throws AdminException
	{
		copy(content, getUploadedFile(folderName, serviceName, type, path));
	}

	// ---- packages and server directories

	public Item[] getAllPkgs() throws AdminException
	{
		String[] names = persistence.list(FSConfigStore.PACKAGES_DIR, FSConfigStore.JSON_SUFFIX);
		Item[] items = new Item[names.length];
		for (int i = 0; i < names.length; i++)
		{
			// Each package document is JSON with itemID and itemName; getString throws when either
			// key is missing.
			JSONObject json = new JSONObject(read(FSConfigStore.PACKAGES_DIR + "/" + names[i]));
			items[i] = new Item(json.getString(ITEM_ID), json.getString(ITEM_NAME));
		}
		return items;
	}

	public void putPkg(Item item) throws AdminException
	{
		JSONObject json = new JSONObject();
		json.put(ITEM_ID, item.getItemID());
		json.put(ITEM_NAME, item.getItemName());
		// The document is named by the item ID, so existsPkg can check for a package by ID alone.
		write(FSConfigStore.PACKAGES_DIR + "/" + item.getItemID() + FSConfigStore.JSON_SUFFIX, json.toString(2));
	}

	public boolean existsPkg(String itemID) throws AdminException
	{
		return persistence.exists(FSConfigStore.PACKAGES_DIR + "/" + itemID + FSConfigStore.JSON_SUFFIX);
	}

	/** @return true: a file-system store keeps a backup of the KMZ files of its packages */
	public boolean doBackupServerDirectories() throws AdminException
	{
		return true;
	}

	public void putKmzBackup(String kmzItemName, String pathToKmz) throws AdminException
	{
		// The source stream is closed by try-with-resources; an AdminException from copy is
		// rethrown as it is so it is not wrapped twice.
		try (InputStream in = new FileInputStream(pathToKmz))
		{
			copy(in, persistence.getFile(FSConfigStore.KML_DIR + "/" + kmzItemName));
		}
		catch (AdminException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException
	{
		List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
		for (String name : persistence.list(FSConfigStore.DIRECTORIES_DIR, FSConfigStore.JSON_SUFFIX))
		{
			JSONObject json = new JSONObject(read(FSConfigStore.DIRECTORIES_DIR + "/" + name));
			// Directories are told apart by the stored type name; documents of other types are
			// skipped.
			if (type.name().equals(json.getString(DIR_TYPE)))
				dirs.add(new ServerDirectory(json.getString(DIR_NAME), json.getString(DIR_PHYSICAL_PATH), type));
		}
		return dirs.toArray(new ServerDirectory[0]);
	}

	// ---- relational datastore types and uploaded items

	public RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException
	{
		String[] names = persistence.list(FSConfigStore.RELATIONAL_DATASTORE_TYPES_DIR, FSConfigStore.JSON_SUFFIX);
		RelationalDatastoreType[] types = new RelationalDatastoreType[names.length];
		for (int i = 0; i < names.length; i++)
			types[i] = new RelationalDatastoreType(read(FSConfigStore.RELATIONAL_DATASTORE_TYPES_DIR + "/" + names[i]));
		return types;
	}

	public RelationalDatastoreType getRelationalDatastoreType(String id) throws AdminException
	{
		String text = read(FSConfigStore.RELATIONAL_DATASTORE_TYPES_DIR + "/" + id + FSConfigStore.JSON_SUFFIX);
		return text == null ? null : new RelationalDatastoreType(text);
	}

	public void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException
	{
		write(FSConfigStore.RELATIONAL_DATASTORE_TYPES_DIR + "/" + type.getId() + FSConfigStore.JSON_SUFFIX, type.toString(2));
	}

	public void removeRelationalDatastoreType(String id) throws AdminException
	{
		delete(FSConfigStore.RELATIONAL_DATASTORE_TYPES_DIR + "/" + id + FSConfigStore.JSON_SUFFIX);
	}

	public InputStream getRelationalDatastoreTypeFile(String fileName) throws AdminException
	{
		// The file name is resolved inside the datastore types directory; the caller must close
		// the stream returned, and null means no regular file there.
		File file = persistence.getFile(FSConfigStore.RELATIONAL_DATASTORE_TYPES_DIR + "/" + fileName);
		try
		{
			return file.isFile() ? new FileInputStream(file) : null;
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	public void putRelationalDatastoreTypeFile(String fileName, InputStream content) throws AdminException
	{
		copy(content, persistence.getFile(FSConfigStore.RELATIONAL_DATASTORE_TYPES_DIR + "/" + fileName));
	}

	public void removeRelationalDatastoreTypeFile(String fileName) throws AdminException
	{
		delete(FSConfigStore.RELATIONAL_DATASTORE_TYPES_DIR + "/" + fileName);
	}

	public Item getUploadedItem(String itemID) throws AdminException
	{
		// The upload's directory is named by its item ID, and its first regular file gives the
		// item name. listFiles gives no order, so with several files any of them may be picked; a
		// missing or empty directory gives null.
		File dir = persistence.getFile(FSConfigStore.UPLOADS_DIR + "/" + itemID);
		File[] files = dir.listFiles(File::isFile);
		if (files == null || files.length == 0)
			return null;
		Item item = new Item(itemID, files[0].getName());
		item.setPathOnServer(dir.getPath());
		return item;
	}

	// ---- security

	public User getSuperUser() throws AdminException
	{
		// The super user is kept as JSON with username and password; no document means no super
		// user, which gives null.
		String text = read(FSConfigStore.SUPER_USER);
		if (text == null)
			return null;
		JSONObject json = new JSONObject(text);
		return new User(json.getString(USERNAME), json.getString(PASSWORD));
	}

	public void putSuperUser(User user) throws AdminException
	{
		JSONObject json = new JSONObject();
		json.put(USERNAME, user.getUsername());
		json.put(PASSWORD, user.getPassword());
		write(FSConfigStore.SUPER_USER, json.toString(2));
	}

	public SecurityConfig getSecurityConfig() throws AdminException
	{
		String text = read(FSConfigStore.SECURITY_CONFIG);
		return text == null ? null : SecurityConfig.fromJSONString(text);
	}

	public void deletePermissions(String resourcePath) throws AdminException
	{
		// The resource path is used directly as a relative path inside the permissions directory.
		delete(FSConfigStore.PERMISSIONS_DIR + "/" + resourcePath + FSConfigStore.JSON_SUFFIX);
	}

	public boolean checkIfKeystoreBackupExists(ServerMachine machine) throws AdminException
	{
		// A keystore backup counts as existing when the machine's certificates path is present in
		// the store.
		return persistence.exists(FSConfigStore.certificates(machine.getMachineName()));
	}

	public void syncKeyStoreAndCertsWithConfigStore(String machineName, boolean toLocal) throws AdminException
	{
		// With toLocal the store's backup is copied over the local certificate directory,
		// otherwise the local directory is copied into the store's backup.
		String backup = persistence.getFile(FSConfigStore.certificates(machineName)).getPath();
		try
		{
			if (toLocal)
				FileUtil.copyDir(backup, CertificateManager.LOCAL_CERT_DIR_PATH, true);
			else
				FileUtil.copyDir(CertificateManager.LOCAL_CERT_DIR_PATH, backup, true);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	// ---- the site's workflow lock, platform services and licence

	public List<PlatformService> getAllPlatformServices() throws AdminException
	{
		List<PlatformService> services = new ArrayList<PlatformService>();
		// File names become IDs by cutting off the suffix, so "a.json" with a ".json" suffix gives
		// "a", which getPlatformService turns back into the same path.
		for (String name : persistence.list(FSConfigStore.PLATFORM_SERVICES_DIR, FSConfigStore.JSON_SUFFIX))
			services.add(getPlatformService(name.substring(0, name.length() - FSConfigStore.JSON_SUFFIX.length())));
		return services;
	}

	public PlatformService getPlatformService(String id) throws AdminException
	{
		String text = read(FSConfigStore.platformService(id));
		return text == null ? null : PlatformServiceFactory.getInstance().create(new JSONObject(text));
	}

	public void putPlatformService(PlatformService service) throws AdminException
	{
		write(FSConfigStore.platformService(service.getId()), service.toJSON().toString(2));
	}

	public State getPlatformServiceStatus(String id) throws AdminException
	{
		String text = read(FSConfigStore.platformServiceStatus(id));
		// No status document means STOPPED; trim removes whitespace such as a trailing newline
		// before the enum lookup.
		return text == null ? State.STOPPED : State.valueOf(text.trim());
	}

	public void putPlatformServiceStatus(PlatformService service, State state) throws AdminException
	{
		write(FSConfigStore.platformServiceStatus(service.getId()), state.name());
	}

	public String getLicense() throws AdminException
	{
		return read(FSConfigStore.LICENSE);
	}

	// ---- asynchronous administrative jobs

	private JSONObject readAsyncJob(String jobId) throws AdminException
	{
		// A missing job document becomes an empty object, so the getters return null or empty
		// values instead of failing.
		String text = read(FSConfigStore.asyncJob(jobId));
		return text == null ? new JSONObject() : new JSONObject(text);
	}

	/**
	 * Read, change and write run under this instance's monitor, so concurrent updates through it
	 * do not lose each other's changes; other instances or processes are not excluded.
	 */
	private synchronized void updateAsyncJob(String jobId, JobChange change) throws AdminException
	{
		JSONObject job = readAsyncJob(jobId);
		change.apply(job);
		write(FSConfigStore.asyncJob(jobId), job.toString(2));
	}

	private String[] getAsyncJobList(String jobId, String key) throws AdminException
	{
		JSONObject job = readAsyncJob(jobId);
		// A list that was never written reads as empty.
		JSONArray list = job.has(key) ? job.getJSONArray(key) : new JSONArray();
		String[] items = new String[list.length()];
		for (int i = 0; i < items.length; i++)
			items[i] = list.getString(i);
		return items;
	}

	public void putAsyncJob(String jobId) throws AdminException
	{
		// Creating a job resets its attributes to an empty object and keeps the other keys if the
		// document already exists.
		updateAsyncJob(jobId, job -> job.put(JOB_ATTRIBUTES, new JSONObject()));
	}

	public String[] getAllAsyncJobs() throws AdminException
	{
		String[] names = persistence.list(FSConfigStore.ASYNC_JOBS_DIR, FSConfigStore.JSON_SUFFIX);
		for (int i = 0; i < names.length; i++)
			names[i] = names[i].substring(0, names[i].length() - FSConfigStore.JSON_SUFFIX.length());
		return names;
	}

	public void putAsyncJobName(String jobId, String name) throws AdminException
	{
		updateAsyncJob(jobId, job -> job.put(JOB_NAME, name));
	}

	public String getAsyncJobName(String jobId) throws AdminException
	{
		// A job without a name gives null.
		return readAsyncJob(jobId).optString(JOB_NAME, null);
	}

	public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException
	{
		updateAsyncJob(jobId, job -> job.put(JOB_STATUS, status.name()));
	}

	public AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException
	{
		String status = readAsyncJob(jobId).optString(JOB_STATUS, null);
		// No status gives null; a stored name that is not a constant makes valueOf throw.
		return status == null ? null : AsyncJobStatus.valueOf(status);
	}

	public void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException
	{
		updateAsyncJob(jobId, job -> {
			// The attributes object is created on demand, so attributes can be set on a job that
			// putAsyncJob never created.
			if (!job.has(JOB_ATTRIBUTES))
				job.put(JOB_ATTRIBUTES, new JSONObject());
			job.getJSONObject(JOB_ATTRIBUTES).put(key, value);
		});
	}

	public Object getAsyncJobAttr(String jobId, String key) throws AdminException
	{
		// A key that is not present gives null from the map.
		return getAsyncJobAttrs(jobId).get(key);
	}

	public Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException
	{
		JSONObject job = readAsyncJob(jobId);
		return job.has(JOB_ATTRIBUTES) ? job.getJSONObject(JOB_ATTRIBUTES).toMap() : new HashMap<String, Object>();
	}

	public void putAsyncJobMessage(String jobId, String message) throws AdminException
	{
		// append adds the message to the list under the key and creates the list for the first
		// message.
		updateAsyncJob(jobId, job -> job.append(JOB_MESSAGES, message));
	}

	public String[] getAsyncJobMessages(String jobId) throws AdminException
	{
		return getAsyncJobList(jobId, JOB_MESSAGES);
	}

	public void putAsyncJobError(String jobId, String error) throws AdminException
	{
		updateAsyncJob(jobId, job -> job.append(JOB_ERRORS, error));
	}

	public String[] getAsyncJobErrors(String jobId) throws AdminException
	{
		return getAsyncJobList(jobId, JOB_ERRORS);
	}

	public void putAsyncJobResult(String jobId, Object result) throws AdminException
	{
		updateAsyncJob(jobId, job -> job.put(JOB_RESULT, result));
	}

	public Object getAsyncJobResult(String jobId) throws AdminException
	{
		// No result stored gives null.
		return readAsyncJob(jobId).opt(JOB_RESULT);
	}

	// ---- usage metrics

	public Metric[] getAllMetrics() throws AdminException
	{
		String[] names = persistence.list(FSConfigStore.METRICS_DIR, FSConfigStore.JSON_SUFFIX);
		Metric[] metrics = new Metric[names.length];
		for (int i = 0; i < names.length; i++)
			metrics[i] = Metric.fromJSONString(read(FSConfigStore.METRICS_DIR + "/" + names[i]));
		return metrics;
	}

	public boolean existsMetric(String metricName) throws AdminException
	{
		return persistence.exists(FSConfigStore.metric(metricName));
	}

	public Metric getMetric(String metricName) throws AdminException
	{
		String text = read(FSConfigStore.metric(metricName));
		return text == null ? null : Metric.fromJSONString(text);
	}

	public void putMetric(Metric metric) throws AdminException
	{
		// The metric's own JSON string is stored as given.
		write(FSConfigStore.metric(metric.getMetricName()), metric.getJson());
	}

	public void removeMetric(String metricName) throws AdminException
	{
		delete(FSConfigStore.metric(metricName));
	}

	public void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException
	{
		// Each metric has its own lock file; the parent directory is created first so that the
		// lock manager has a place for it.
		File lockFile = persistence.getFile(FSConfigStore.METRIC_LOCKS_DIR + "/" + metricName);
		lockFile.getParentFile().mkdirs();
		FSLock lock;
		try
		{
			// A null lock from writeLock means the wait ran past timeoutMillis.
			lock = FSLockManager.writeLock(lockFile.getPath(), timeoutMillis);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
		if (lock == null)
			throw new AdminException(CommonMessages.WRITE_LOCK_WAIT_TIME_EXPIRED.getMessage(lockFile.getPath(), timeoutMillis));
		// The lock is kept by metric name so that releaseMetricLock on this instance can find it.
		metricLocks.put(metricName, lock);
	}

	public void releaseMetricLock(String metricName) throws AdminException
	{
		// Releasing a name that is not held, or has already been released, does nothing.
		FSLock lock = metricLocks.remove(metricName);
		if (lock != null)
			lock.release();
	}

	// ---- the dataspace

	public Dataspace getDataspace() throws AdminException
	{
		Document doc = readXML(FSConfigStore.DATASPACE);
		// A store without a dataspace document yields a new empty dataspace rather than null.
		return doc == null ? Dataspace.newInstance() : Dataspace.fromXml(doc);
	}

	public void putDataspace(Dataspace dataspace) throws AdminException
	{
		try
		{
			persistence.writeXML(FSConfigStore.DATASPACE, dataspace.toXml());
		}
		catch (AdminException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	// ---- clusters

	private static JSONObject clusterToJSON(ClusterInfo info, String[] machines)
	{
		// The state and both ports are always written; the multicast address is left out when
		// null, and the protocol object when there is no protocol.
		JSONObject json = new JSONObject();
		json.put(CLUSTER_NAME, info.getClusterName());
		json.put(CLUSTER_STATE, info.getConfiguredState().name());
		ClusterProtocol protocol = info.getProtocol();
		if (protocol != null)
		{
			JSONObject protocolJson = new JSONObject();
			protocolJson.put(PROTOCOL_TYPE, protocol.getType().name());
			protocolJson.put(PROTOCOL_TCP_PORT, protocol.getTCPClusterPort());
			protocolJson.putOpt(PROTOCOL_MCAST_ADDRESS, protocol.getUDPMcastAddress());
			protocolJson.put(PROTOCOL_MCAST_PORT, protocol.getUDPMcastPort());
			json.put(CLUSTER_PROTOCOL, protocolJson);
		}
		json.put(CLUSTER_MACHINES, new JSONArray(Arrays.asList(machines)));
		return json;
	}

	private Cluster readCluster(String clusterName) throws AdminException
	{
		String text = read(FSConfigStore.cluster(clusterName));
		if (text == null)
			return null;
		JSONObject json = new JSONObject(text);
		ClusterInfo info = new ClusterInfo(json.getString(CLUSTER_NAME));
		// The stored state name must match a State constant, or valueOf throws.
		info.setConfiguredState(State.valueOf(json.getString(CLUSTER_STATE)));
		JSONObject protocolJson = json.optJSONObject(CLUSTER_PROTOCOL);
		if (protocolJson != null)
		{
			ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.valueOf(protocolJson.getString(PROTOCOL_TYPE)));
			protocol.setTCPClusterPort(protocolJson.getInt(PROTOCOL_TCP_PORT));
			// A missing multicast address comes back as null, as clusterToJSON wrote it.
			protocol.setUDPMcastAddress(protocolJson.optString(PROTOCOL_MCAST_ADDRESS, null));
			protocol.setUDPMcastPort(protocolJson.getInt(PROTOCOL_MCAST_PORT));
			info.setProtocol(protocol);
		}
		Cluster cluster = new Cluster(info);
		// The machines array is required; a document without it makes getJSONArray throw.
		JSONArray machines = json.getJSONArray(CLUSTER_MACHINES);
		for (int i = 0; i < machines.length(); i++)
			cluster.addMachine(machines.getString(i));
		return cluster;
	}

	private void writeCluster(ClusterInfo info, String[] machines) throws AdminException
	{
		write(FSConfigStore.cluster(info.getClusterName()), clusterToJSON(info, machines).toString(2));
	}

	public Cluster[] getAllClusters() throws AdminException
	{
		String[] names = persistence.list(FSConfigStore.CLUSTERS_DIR, FSConfigStore.JSON_SUFFIX);
		Cluster[] clusters = new Cluster[names.length];
		// Cluster names come from the file names with the suffix cut off.
		for (int i = 0; i < names.length; i++)
			clusters[i] = readCluster(names[i].substring(0, names[i].length() - FSConfigStore.JSON_SUFFIX.length()));
		return clusters;
	}

	public ClusterInfo[] getAllClusterInfos() throws AdminException
	{
		Cluster[] clusters = getAllClusters();
		ClusterInfo[] infos = new ClusterInfo[clusters.length];
		for (int i = 0; i < clusters.length; i++)
			infos[i] = clusters[i].getClusterInfo();
		return infos;
	}

	public boolean existsCluster(String clusterName) throws AdminException
	{
		return persistence.exists(FSConfigStore.cluster(clusterName));
	}

	public Cluster getCluster(String clusterName) throws AdminException
	{
		return readCluster(clusterName);
	}

	public ClusterInfo getClusterInfo(String clusterName) throws AdminException
	{
		Cluster cluster = readCluster(clusterName);
		return cluster == null ? null : cluster.getClusterInfo();
	}

	public Cluster getClusterForMachine(String machineName) throws AdminException
	{
		// Reads every cluster and returns the first one that has the machine, or null when none
		// does.
		for (Cluster cluster : getAllClusters())
			if (cluster.hasMachine(machineName))
				return cluster;
		return null;
	}

	public String[] getClusterMachineNames(String clusterName) throws AdminException
	{
		Cluster cluster = readCluster(clusterName);
		// An unknown cluster has no machines, which gives an empty array.
		return cluster == null ? new String[0] : cluster.getMachines();
	}

	public synchronized void putClusterInfo(ClusterInfo clusterInfo) throws AdminException
	{
		// Replaces the cluster's settings while keeping its stored machine list.
		writeCluster(clusterInfo, getClusterMachineNames(clusterInfo.getClusterName()));
	}

	public synchronized void putClusterMachine(String clusterName, String machineName) throws AdminException
	{
		// Reads the current document, adds the machine and writes the whole document back, under
		// this instance's monitor.
		Cluster cluster = readCluster(clusterName);
		cluster.addMachine(machineName);
		writeCluster(cluster.getClusterInfo(), cluster.getMachines());
	}

	public synchronized void removeClusterMachine(String clusterName, String machineName) throws AdminException
	{
		Cluster cluster = readCluster(clusterName);
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size; remove drops
		// only the first match, and an absent name leaves the list unchanged.
		List<String> machines = new ArrayList<String>(Arrays.asList(cluster.getMachines()));
		machines.remove(machineName);
		writeCluster(cluster.getClusterInfo(), machines.toArray(new String[0]));
	}

	public void removeCluster(String clusterName) throws AdminException
	{
		delete(FSConfigStore.cluster(clusterName));
	}

	// ---- locks

	private void acquireLock(String path, long timeoutMillis) throws AdminException
	{
		// The key is the full path of the lock under the locks directory, so every instance in
		// this process that locks the same path shares one ReentrantLock through the static map.
		String key = persistence.getFile(FSConfigStore.LOCKS_DIR + "/" + path).getPath();
		ReentrantLock lock;
		synchronized (locks)
		{
			// The map is a plain HashMap, so lookups and inserts are done under its monitor.
			lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
		}
		try
		{
			// Waits up to timeoutMillis for the in-process lock; if it is not got, control falls
			// through to the time-expired exception at the end.
			if (lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS))
			{
				// A thread taking the lock again already holds the file lock, so only the hold
				// count rises.
				if (lock.getHoldCount() > 1)
					return;
				// the first hold in this process also takes the lock file in the store
				new File(key).mkdirs();
				FSLock fileLock = null;
				try
				{
					// The file lock gets its own full timeout, so the total wait can be twice
					// timeoutMillis; with 5000 ms it can take up to 10 seconds.
					fileLock = FSLockManager.writeLock(key, timeoutMillis);
				}
				finally
				{
					// If writeLock returns null or throws, the in-process hold is given up, so the
					// thread never keeps the ReentrantLock without the file lock.
					if (fileLock == null)
						lock.unlock();
				}
				if (fileLock != null)
				{
					fileLocks.put(key, fileLock);
					return;
				}
			}
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
		// Reached when either wait ran out.
		throw new AdminException(CommonMessages.WRITE_LOCK_WAIT_TIME_EXPIRED.getMessage(key, timeoutMillis));
	}

	private void releaseLock(String path)
	{
		// The key is derived as in acquireLock, so the same path finds the same lock.
		String key = persistence.getFile(FSConfigStore.LOCKS_DIR + "/" + path).getPath();
		ReentrantLock lock;
		synchronized (locks)
		{
			lock = locks.get(key);
		}
		// Only the thread holding the lock releases it; calls from other threads, or for paths
		// never locked, do nothing.
		if (lock != null && lock.isHeldByCurrentThread())
		{
			// The file lock is released only on the last hold, and before unlock, so another
			// thread of this process cannot take the ReentrantLock while this thread still holds
			// the file lock.
			if (lock.getHoldCount() == 1 && fileLocks.containsKey(key))
				fileLocks.remove(key).release();
			lock.unlock();
		}
	}

	public void acquireClusterLock(String clusterName, long timeoutMillis) throws AdminException
	{
		acquireLock(FSConfigStore.cluster(clusterName), timeoutMillis);
	}

	public void releaseClusterLock(String clusterName)
	{
		releaseLock(FSConfigStore.cluster(clusterName));
	}

	public void acquireClusterMachineLock(String clusterName, String machineName, long timeoutMillis) throws AdminException
	{
		// The machine name is upper-cased, so names that differ only in case share one lock; for
		// example "web01" locks the cluster's path plus "/WEB01".
		acquireLock(FSConfigStore.cluster(clusterName) + "/" + machineName.toUpperCase(), timeoutMillis);
	}

	public void releaseClusterMachineLock(String clusterName, String machineName)
	{
		releaseLock(FSConfigStore.cluster(clusterName) + "/" + machineName.toUpperCase());
	}

	public void acquireServerMachineLock(String machineName, long timeoutMillis) throws AdminException
	{
		acquireLock(FSConfigStore.machine(machineName), timeoutMillis);
	}

	public void releaseServerMachineLock(String machineName)
	{
		releaseLock(FSConfigStore.machine(machineName));
	}

	public void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException
	{
		// The site workflow lock is keyed on the site directory.
		acquireLock(FSConfigStore.SITE_DIR, timeoutMillis);
	}

	public void releaseSiteWorkflowLock()
	{
		releaseLock(FSConfigStore.SITE_DIR);
	}

	public void acquireServiceLock(String folderName, String serviceName, String type, long timeoutMillis) throws AdminException
	{
		acquireLock(FSConfigStore.service(folderName, serviceName, type), timeoutMillis);
	}

	public void releaseServiceLock(String folderName, String serviceName, String type)
	{
		releaseLock(FSConfigStore.service(folderName, serviceName, type));
	}

	// ---- service startup reports

	private JSONObject readReports(String folderName, String serviceName, String type, String machineName) throws AdminException
	{
		String text = read(FSConfigStore.startupReports(folderName, serviceName, type, machineName));
		return text == null ? null : new JSONObject(text);
	}

	public void activateServiceStartupReports(String folderName, String serviceName, String type, String machineName,
			int expectedReports) throws AdminException
	{
		// Activating writes the expected count with an empty list, so activating again discards
		// any reports already collected.
		JSONObject json = new JSONObject();
		json.put(REPORTS_EXPECTED, expectedReports);
		json.put(REPORTS, new JSONArray());
		write(FSConfigStore.startupReports(folderName, serviceName, type, machineName), json.toString(2));
	}

	public boolean isServiceStartupReportsActive(String folderName, String serviceName, String type, String machineName)
			throws AdminException
	{
		// Reports are active exactly while their document exists.
		return persistence.exists(FSConfigStore.startupReports(folderName, serviceName, type, machineName));
	}

	public int getNumberOfReports(String folderName, String serviceName, String type, String machineName) throws AdminException
	{
		// Inactive reports count as zero, because getAllServiceStartupReports then returns an
		// empty array.
		return getAllServiceStartupReports(folderName, serviceName, type, machineName).length;
	}

	public ServiceStartupReport[] getAllServiceStartupReports(String folderName, String serviceName, String type,
			String machineName) throws AdminException
	{
		JSONObject json = readReports(folderName, serviceName, type, machineName);
		JSONArray list = json == null ? new JSONArray() : json.getJSONArray(REPORTS);
		ServiceStartupReport[] reports = new ServiceStartupReport[list.length()];
		for (int i = 0; i < reports.length; i++)
		{
			JSONObject reportJson = list.getJSONObject(i);
			// Only state and message are stored; the service name and machine of each report are
			// rebuilt from the arguments.
			reports[i] = new ServiceStartupReport(new FQServiceName(folderName, serviceName, type), machineName);
			reports[i].putState(ServiceStartupState.valueOf(reportJson.getString(REPORT_STATE)));
			reports[i].putMessage(reportJson.optString(REPORT_MESSAGE, null));
		}
		return reports;
	}

	public synchronized void putServiceStartupReport(String folderName, String serviceName, String type, String machineName,
			ServiceStartupReport report) throws AdminException
	{
		JSONObject json = readReports(folderName, serviceName, type, machineName);
		// A report that arrives while reports are inactive is dropped without error.
		if (json == null)
			return;
		JSONObject reportJson = new JSONObject();
		reportJson.put(REPORT_STATE, report.getState().name());
		// A null message is left out, and reading it back with optString restores null.
		reportJson.putOpt(REPORT_MESSAGE, report.getMessage());
		json.append(REPORTS, reportJson);
		write(FSConfigStore.startupReports(folderName, serviceName, type, machineName), json.toString(2));
	}

	public void deactivateServiceStartupReports(String folderName, String serviceName, String type, String machineName)
			throws AdminException
	{
		delete(FSConfigStore.startupReports(folderName, serviceName, type, machineName));
	}

	// ---- more of the site

	public void putServerDir(ServerDirectory serverDirectory) throws AdminException
	{
		JSONObject json = new JSONObject();
		json.put(DIR_NAME, serverDirectory.getName());
		json.put(DIR_PHYSICAL_PATH, serverDirectory.getDirectoryPath());
		json.put(DIR_TYPE, serverDirectory.getType().name());
		// The document is named by the directory name, so a second directory with the same name
		// replaces the first.
		write(FSConfigStore.DIRECTORIES_DIR + "/" + serverDirectory.getName() + FSConfigStore.JSON_SUFFIX, json.toString(2));
	}

	public boolean isCopyConfigLocal() throws AdminException
	{
		// A missing property parses as false.
		return Boolean.parseBoolean(readProperties(FSConfigStore.SITE_PROPERTIES).getProperty(COPY_CONFIG_LOCAL));
	}

	// ---- documents

	private String read(String path) throws AdminException
	{
		try
		{
			// Any failure in the persistence is wrapped in AdminException; a missing document is
			// passed on as null, which the callers check for.
			return persistence.read(path);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	private void write(String path, String content) throws AdminException
	{
		try
		{
			persistence.write(path, content);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	private Document readXML(String path) throws AdminException
	{
		try
		{
			return persistence.readXML(path);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	private void delete(String path) throws AdminException
	{
		try
		{
			persistence.delete(path);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	private static void copy(InputStream in, File target) throws AdminException
	{
		try
		{
			// Parent directories are created first, and an existing target is overwritten; the
			// input stream is not closed here and stays with the caller.
			target.getParentFile().mkdirs();
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	private Properties readProperties(String path) throws AdminException
	{
		// A missing document gives empty Properties, so callers fall back to their defaults.
		Properties properties = new Properties();
		try
		{
			String text = read(path);
			if (text != null)
				properties.load(new StringReader(text));
		}
		catch (AdminException e)
		{
			// An AdminException from read is rethrown as it is; only load failures are wrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
		return properties;
	}

	private void writeProperties(String path, Properties properties) throws AdminException
	{
		StringWriter text = new StringWriter();
		try
		{
			// The properties are written to a string first, so the document is stored in a single
			// write.
			properties.store(text, null);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
		write(path, text.toString());
	}
}
