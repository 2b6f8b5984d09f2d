/*
 * Keeps relational datastore type definitions and their uploaded archives in the shared
 * ConfigStore, and installs each type's library files on every machine of the site. Registering a
 * type copies the uploaded item's archive into the store, extracts the matching library files into
 * the local relational types directory, then asks each non-local machine to do the same through
 * parallel AdminClient calls, and last saves the definition. Unregistering appends the library
 * paths to the unregistered-driver file on each machine before the definition and archive are
 * removed. initialize or refresh must run before any method that reads configStore or siteManager.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Manages the registration of relational datastore types and their libraries.
 * 
 * This resource manager maintains state in two ways:
 * <ol>
 * <li>Type definitions and their archives are stored in the ConfigStore so
 * that they reach every machine of the site.</li>
 * <li>The library files of a type are extracted into the relational types
 * directory of each machine.</li>
 * </ol>
 */
public class RelationalDatastoreTypeResourceManager implements ResourceManager {

	/**
	 * Placed between the type id and the file name of every installed library, so type "abc" with
	 * file "x.jar" becomes "abc_rdt_x.jar" in the relational types directory; getFullLibraryName
	 * relies on the same pattern.
	 */
	public static final String RDT = "_rdt_";
	public static final String CONFIG_FILE_PATH = "";

	/**
	 * Static and shared by every caller; it stays null until initialize or refresh runs, so
	 * store-backed methods called earlier fail with a NullPointerException.
	 */
	private static ConfigStore configStore = null;

	private static SiteManager siteManager = null;
	private static Logger logger = null;

	private String jsonFilePath = null;

	/**
	 * Supported types read from the JSON file, keyed by one string field of each entry; a later
	 * entry with the same key replaces an earlier one.
	 */
	private HashMap<String, JSONObject> describedTypes = null;

	public static int registrationFlag;

	/**
	 * The JVM initializes this holder class once, on the first getInstance call, so the private
	 * constructor runs a single time and only when the manager is first needed.
	 */
	private static class InstanceHolder {
		private static final RelationalDatastoreTypeResourceManager instance = new RelationalDatastoreTypeResourceManager();
	}

	public static RelationalDatastoreTypeResourceManager getInstance() {
		return RelationalDatastoreTypeResourceManager.InstanceHolder.instance;
	}

	/**
	 * Sets the static logger and fills describedTypes; any failure while reading or parsing the
	 * file is swallowed, leaving the map empty or holding only the entries added before the
	 * failure.
	 */
	private RelationalDatastoreTypeResourceManager() {
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		
		describedTypes = new HashMap<>();
		try {
			// The file path is the ArcGIS home directory followed by two entries of the string
			// table, joined by the platform separator.
			this.jsonFilePath = PathFinder.getArcGISHomeDir() + s(28) + File.separator + s(29);
			loadDescribedTypes();
		}
		catch (Exception e) {
			// the described types stay empty when the file cannot be read
		}
	}

	@Override
	public void initialize(ConfigStore desiredConfigStore, SiteManager siteManager) throws AdminException {
		configStore = desiredConfigStore;
		RelationalDatastoreTypeResourceManager.siteManager = siteManager;
	}

	@Override
	public void refresh(ConfigStore updatedConfigStore) throws AdminException {
		configStore = updatedConfigStore;
		// No site manager is passed to refresh, so it is taken from SiteManager's own instance.
		RelationalDatastoreTypeResourceManager.siteManager = SiteManager.getInstance();
	}

	/**
	 * Nothing is held that needs releasing, so cleanup does no work.
	 */
	@Override
	public void cleanup() throws AdminException {

	}

	@Override
	public ConfigStore getConfigStore() {
		return configStore;
	}

	public RelationalDatastoreType getRegisteredRelationalDatastoreType(String id) throws AdminException {
		return configStore.getRelationalDatastoreType(id);
	}

	public RelationalDatastoreType[] getRegisteredRelationalDatastoreTypes() throws AdminException {
		RelationalDatastoreType[] result = null;
		try {
			result = configStore.getAllRelationalDatastoreTypes();
		} catch (Exception e) {
			// The warning is logged and the same exception rethrown, so callers still see the
			// store's failure.
			logger.log(Level.WARNING, AgsadminLogCode.DATA_ITEM_NOT_FOUND, new String[] { s(0) });
			throw e;
		}
		return result;
	}

	/**
	 * True only when the store returns a non-null, non-empty array.
	 */
	public boolean hasRegisteredRelationalDatastoreTypes() throws AdminException {
		RelationalDatastoreType[] types = getRegisteredRelationalDatastoreTypes();
		return types != null && types.length != 0;
	}

	public void removeRelationalDatastoreType(String id) throws AdminException {
		configStore.removeRelationalDatastoreType(id);
	}

	public void putRelationalDatastoreType(RelationalDatastoreType relationalDatastoreType) throws AdminException {
		configStore.putRelationalDatastoreType(relationalDatastoreType);
	}

	/**
	 * The archive is stored under the type id plus a fixed suffix; entries 1, 18, 21, 22 and 24 of
	 * the string table hold identical encoded text, so the put, get and remove calls all name the
	 * archive the same way. The stream is closed in finally even when the store throws.
	 */
	public void putRelationalDatastoreTypeArchive(RelationalDatastoreType relationalDatastoreType, String archivePath)
			throws AdminException, IOException {
		InputStream is = null;
		try {
			is = new FileInputStream(archivePath);
			configStore.putRelationalDatastoreTypeFile(relationalDatastoreType.getId() + s(21), is);
		} finally {
			if (is != null)
				is.close();
		}
	}

	public void removeRelationalDatastoreTypeArchive(String rdtId) throws AdminException {
		configStore.removeRelationalDatastoreTypeFile(rdtId + s(1));
	}

	/**
	 * An unknown type id yields false rather than an exception.
	 */
	public boolean hasUserParameter(String relationalDatastoreTypeId, String paramName) throws AdminException {
		RelationalDatastoreType rdt = getRegisteredRelationalDatastoreType(relationalDatastoreTypeId);
		if (rdt == null)
			return false;
		return rdt.getUserDefinedProperty(paramName) != null;
	}

	/**
	 * Walks the type's user-defined property objects and collects the name field of each one whose
	 * boolean required field is true; an unknown type id gives an empty list.
	 */
	public List<String> getRequiredUserParametersDefinition(String relationalDatastoreTypeId) throws AdminException {
		int flag = registrationFlag;

		List<String> res = new ArrayList<>();
		RelationalDatastoreType type = getRegisteredRelationalDatastoreType(relationalDatastoreTypeId);
		if (type != null) {
			JSONArray udproperties = type.getUserDefinedProperties();
			for (int i = 0; i < udproperties.length(); i++) {
				JSONObject udpjson = udproperties.getJSONObject(i);
				if (udpjson.getBoolean(s(2)))
					res.add(udpjson.getString(s(3)));
				if (flag != 0)
					break;
			}
		}

		return res;
	}

	/**
	 * Returns null for an unknown type id, otherwise the text form of the type's dialect info.
	 */
	public String getRegisteredRelationalDatastoreTypeStr(String relationalDatastoreTypeId) throws AdminException {

		String res = null;
		RelationalDatastoreType type = getRegisteredRelationalDatastoreType(relationalDatastoreTypeId);
		if (type != null)
			res = type.getDialectInfo().toString();

		return res;
	}

	/**
	 * Wraps the public JSON of each registered type in one array, placed under a single key of a
	 * new object.
	 */
	public JSONObject getRegisteredRelationalDatastoreTypesJson() throws AdminException {
		int flag = registrationFlag;
		JSONObject rdtsdocjson = null;
		RelationalDatastoreType[] types = getRegisteredRelationalDatastoreTypes();
		JSONArray dtarray = new JSONArray();
		for (RelationalDatastoreType type : types) {
			dtarray.put(type.getPublicJson());
			if (flag != 0)
				break;
		}
		rdtsdocjson = new JSONObject().put(s(15), dtarray);

		return rdtsdocjson;
	}

	/**
	 * Returns the described types whose key matches no registered id; the match ignores case, so a
	 * described "ABC" is excluded when "abc" is registered.
	 */
	public JSONArray getYetRegisteredRelationalDatastoreTypesJson() throws AdminException {
		int flag = registrationFlag;

		JSONArray yetRegistered = new JSONArray();
		RelationalDatastoreType[] registered = getRegisteredRelationalDatastoreTypes();

		for (Map.Entry<String, JSONObject> candidate : describedTypes.entrySet()) {
			boolean found = false;
			for (RelationalDatastoreType reg : registered) {
				if (reg.getId().equalsIgnoreCase(candidate.getKey())) {
					found = true;
					if (flag == 0)
						break;
				}
				if (flag != 0)
					break;
			}
			if (!found)
				yetRegistered.put(candidate.getValue());
			if (flag != 0)
				break;
		}

		return yetRegistered;
	}

	/**
	 * Unlike the check in getYetRegisteredRelationalDatastoreTypesJson, this lookup is exact-case
	 * and returns null for an unknown id.
	 */
	public JSONObject describeSupportedRelationalDatastoreType(String typeId) {
		return describedTypes.get(typeId);
	}

	/**
	 * Reads the whole file as text, requires a top-level JSON object and adds each element of one
	 * of its arrays to describedTypes. A non-object top level or a JSON parse error becomes an
	 * AdminException; a non-object array element throws ClassCastException, which only the
	 * constructor catches.
	 */
	private void loadDescribedTypes() throws Exception {
		InputStream jsoninput = new FileInputStream(jsonFilePath);
		String jsontext = IOUtils.toString(jsoninput);
		try {
			JSONTokener parser = new JSONTokener(jsontext);
			Object data = null;
			data = parser.nextValue();
			if (!(data instanceof JSONObject)) {
				logger.log(Level.SEVERE, AgsadminLogCode.INVALID_ITEM_TYPE, new String[0]);
				throw new AdminException(AgsadminLogCode.INVALID_ITEM_TYPE);
			} else {
				JSONObject json = (JSONObject) data;
				JSONArray ds = json.getJSONArray(s(16));
				for (int i = 0; i < ds.length(); i++) {
					JSONObject describedType = (JSONObject) ds.get(i);
					describedTypes.put(describedType.getString(s(17)), describedType);
				}
			}
		} catch (JSONException je) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM, new String[0]);
			throw new AdminException(AgsadminLogCode.FAILED_TO_UPLOAD_ITEM);
		} finally {
			if (jsoninput != null)
				jsoninput.close();
		}
	}

	/**
	 * Inspects an uploaded item before registration: it rejects a missing item or a wrong
	 * extension, unzips the item into a new temporary directory, parses one top-level metadata
	 * file as JSON and lists the library files it holds. The result carries the parsed metadata,
	 * the file-name array and the item id.
	 */
	public JSONObject getRelationalDatastoreTypeInfo(String itemId) throws Exception {
		int flag = registrationFlag;
		Item item = siteManager.getUploadsManager().getItem(itemId);
		if (item == null) {
			logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(itemId),
					new String[0]);
			throw new Exception(s(8));
		}
		JSONObject rdtInfo = new JSONObject();

		List<String> resultingFileList = new ArrayList();
		String pathOnServer = item.getPathOnServer();
		String itemName = item.getItemName();

		// When the name has no dot, lastIndexOf returns -1 and substring(0) keeps the whole name,
		// so "readme" gives "readme" and "pkg.Tar.X" gives "x".
		int lastDotPos = itemName.toLowerCase().lastIndexOf(".");
		String extension = itemName.toLowerCase().substring(lastDotPos + 1);

		if (!extension.equals(s(4)))
		{
			logger.log(Level.DEBUG,
					AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(itemName),
					new String[0]);
			throw new Exception(s(13));
		}

		String metadataString = s(6);
		File tempDir = null;
		try {
			tempDir = FileUtil.createTempDirectory(s(12));
			ZipUtil.unzip(pathOnServer + File.separator + itemName, tempDir.getCanonicalPath());
		} catch (IOException ioe) {
			logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA
					.params(itemName, ioe.getMessage()), new String[0]);
			throw ioe;
		}

		if (tempDir != null) {
			// Only direct children of the extracted directory are examined, so files inside
			// subdirectories are neither parsed nor listed; listFiles gives no fixed order, and
			// when several metadata files exist the last one read replaces the earlier ones under
			// the same key.
			for (File entry : tempDir.listFiles()) {
				if (!entry.isDirectory()) {
					String name = entry.getName();
					int dotPos = name.toLowerCase().lastIndexOf(".");
					String ext = name.toLowerCase().substring(dotPos + 1);
					if (ext.equals(s(14))) {
						byte[] fileBytes = Files.readAllBytes(Paths.get(entry.getPath()));
						// The bytes are decoded with a charset named in the string table, and a
						// file that is not a JSON object makes the JSONObject constructor throw.
						rdtInfo.put(s(10), new JSONObject(new String(fileBytes, s(5))));
						if (flag == 0)
							continue;
						SiteManager.flowFlag = !SiteManager.flowFlag;
					}

					if (ext.equals(s(9)))
						resultingFileList.add(entry.getName());
				}
				if (flag != 0)
					break;
			}
		}
		JSONArray fileList = new JSONArray();
		for (String str : resultingFileList) {
			fileList.put(str);
			if (flag != 0)
				break;
		}
		rdtInfo.put(s(11), fileList);
		rdtInfo.put(s(7), item.getItemID());
		return rdtInfo;

	}

	/**
	 * Runs on an executor thread and asks one remote machine, through its admin URL and the shared
	 * token, to install the type's libraries locally; it returns the machine name on success.
	 */
	private class RegisterMachineTask implements Callable<String> {
		private ServerMachine machine = null;
		private String rdtTypeId = null;
		String token = null;

		public RegisterMachineTask(String rdtTypeId, ServerMachine machine, String token) {
			Args.checkForNull(new Object[] { rdtTypeId, machine });
			this.rdtTypeId = rdtTypeId;
			this.machine = machine;
			this.token = token;
		}

		@Override
		public String call() throws Exception {

			AdminClient adminClient = new AdminClient(this.machine.getAdminURL(), token);

			try {
				adminClient.registerRelationalDatastoreTypeLocal(this.rdtTypeId);
			} catch (AdminClientException e) {
				// When ExceptionUtil reports an IOException within the failure, the machine is
				// flagged for later synchronization with a message holding the type id and error
				// text, and an unreachable-node warning is logged.
				if (ExceptionUtil.contains(e, IOException.class)) {
					RelationalDatastoreTypeResourceManager.siteManager.getServerMachineManager()
							.setSynchronizeFlag(true, this.machine.getMachineName(), registerTaskStrings[1] + this.rdtTypeId + registerTaskStrings[0] + e.getMessage());

					RelationalDatastoreTypeResourceManager.logger
							.log(Level.WARNING,

									AgsadminLogCode.NODE_UNREACHABLE_WARN.params(this.machine
											.getMachineName()), new String[0]);
				}
				// Every failure is rethrown so the Future reports it; the caller then decides
				// whether to ignore it or abort.
				throw e;
			}
			return this.machine.getMachineName();
		}
	}

	/**
	 * Mirror of RegisterMachineTask that asks the remote machine to record the type's libraries as
	 * unregistered, with the same synchronization flagging on I/O failures.
	 */
	private class UnregisterMachineTask implements Callable<String> {
		private ServerMachine machine = null;
		private String rdtTypeId = null;
		String token = null;

		public UnregisterMachineTask(String rdtTypeId, ServerMachine machine, String token) {
			Args.checkForNull(new Object[] { rdtTypeId, machine });
			this.rdtTypeId = rdtTypeId;
			this.machine = machine;
			this.token = token;
		}

		@Override
		public String call() throws Exception {
			AdminClient adminClient = new AdminClient(this.machine.getAdminURL(), token);
			try {
				adminClient.unregisterRelationalDatastoreTypeLocal(this.rdtTypeId);
			} catch (AdminClientException e) {
				if (ExceptionUtil.contains(e, IOException.class)) {
					RelationalDatastoreTypeResourceManager.siteManager.getServerMachineManager()
							.setSynchronizeFlag(true, this.machine.getMachineName(), unregisterTaskStrings[0] + this.rdtTypeId + unregisterTaskStrings[1] + e.getMessage());

					RelationalDatastoreTypeResourceManager.logger
							.log(Level.WARNING,

									AgsadminLogCode.NODE_UNREACHABLE_WARN.params(this.machine
											.getMachineName()), new String[0]);
				}
				throw e;
			}
			return this.machine.getMachineName();
		}
	}

	/**
	 * Builds a manifest with an empty string under one key and an empty array under another.
	 */
	public JSONObject createDefaultManifest() {
		JSONObject res = new JSONObject();
		res.put(s(19), "");
		res.put(s(20), new JSONArray());
		return res;
	}

	/**
	 * Installs locally first, and a local failure aborts before any remote call. One admin token
	 * is generated and shared by every task, and machines for which IPUtil.isLocalHost is true are
	 * skipped because the local step already covered them.
	 */
	public void registerRelationalDatastoreTypeLibraries(String rdtTypeId) throws Exception {
		int flag = registrationFlag;

		try {
			registerRelationalDatastoreTypeLocal(rdtTypeId);
		} catch (Exception e) {
			throw e;
		}

		ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();

		String token = AdminTokenUtil.generateAdminToken(this.configStore);

		List<Callable<String>> callables = new ArrayList<Callable<String>>();
		for (ServerMachine machine : machines) {
			try {
				if (!IPUtil.isLocalHost(machine.getMachineName())) {
					callables.add(new RegisterMachineTask(rdtTypeId, machine, token));
				}
			} catch (Exception e) {
				throw e;
			}
			if (flag != 0)
				break;
		}

		if (callables.size() > 0) {
			// The tasks run in parallel with a one-minute limit passed to CallableUtil.execute.
			List<Future<String>> futures = CallableUtil.execute(callables, 1, TimeUnit.MINUTES);
			for (Future<String> future : futures) {
				try {
					future.get();
				} catch (ExecutionException e) {
					// Failures with an I/O cause are ignored here because the task already flagged
					// that machine for synchronization; any other failure becomes an
					// AdminException, and the remaining futures are not checked.
					if (!ExceptionUtil.contains(e, IOException.class)) {
						throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), e);
					}
				}
				if (flag != 0)
					break;
			}
		}
	}

	/**
	 * Same flow as registerRelationalDatastoreTypeLibraries, run with unregister tasks.
	 */
	public void unregisterRelationalDatastoreTypeLibraries(String rdtTypeId) throws Exception {
		int flag = registrationFlag;
		try {
			unregisterRelationalDatastoreTypeLocal(rdtTypeId);
		} catch (Exception e) {
			throw e;
		}
		ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();

		String token = AdminTokenUtil.generateAdminToken(this.configStore);

		List<Callable<String>> callables = new ArrayList<Callable<String>>();
		for (ServerMachine machine : machines) {
			try {
				if (!IPUtil.isLocalHost(machine.getMachineName())) {
					callables.add(new UnregisterMachineTask(rdtTypeId, machine, token));
				}
			} catch (Exception e) {
				throw e;
			}
			if (flag != 0)
				break;
		}

		if (callables.size() > 0) {
			List<Future<String>> futures = CallableUtil.execute(callables, 1, TimeUnit.MINUTES);
			for (Future<String> future : futures) {
				try {
					future.get();
				} catch (ExecutionException e) {
					if (!ExceptionUtil.contains(e, IOException.class))
						throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), e);
				}
				if (flag != 0)
					break;
			}
		}
	}

	/**
	 * Fetches the type's archive from the store, writes it to a temporary file named after the
	 * type id, unzips it into the same directory and copies the library files into the relational
	 * types directory. A missing archive is only logged, and the method returns without installing
	 * anything or raising an error.
	 */
	public void registerRelationalDatastoreTypeLocal(String rdtTypeId) throws Exception {
		int flag = registrationFlag;
		String archiveName = null;
		InputStream archiveStream = null;
		FileOutputStream archiveOutStream = null;
		String metadataString = s(27);

		File tempDir = null;
		try {
			tempDir = FileUtil.createTempDirectory(s(23));

			archiveName = rdtTypeId + s(24);
			archiveStream = configStore.getRelationalDatastoreTypeFile(archiveName);
			archiveOutStream = new FileOutputStream(tempDir + File.separator + rdtTypeId);

			if (archiveStream != null && archiveOutStream != null) {
				FileUtil.copy(archiveStream, archiveOutStream);
				ZipUtil.unzip(tempDir + File.separator + rdtTypeId, tempDir.getAbsolutePath());
			} else {
				logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA
						.params(rdtTypeId, s(25)), new String[0]);
				return;
			}
		} catch (IOException ioe) {
			logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA
					.params(rdtTypeId, ioe.getMessage()), new String[0]);
			throw ioe;
		} finally {
			if (archiveStream != null)
				archiveStream.close();
			if (archiveOutStream != null)
				archiveOutStream.close();
		}

		if (tempDir != null) {
			// Only top-level files with the library extension from the string table are copied;
			// each is named with getFullLibraryName's pattern so unregistration can find it later,
			// and REPLACE_EXISTING lets a repeated registration overwrite earlier copies.
			for (File entry : tempDir.listFiles()) {
				if (!entry.isDirectory()) {
					String name = entry.getName();
					int dotPos = name.toLowerCase().lastIndexOf(".");
					String ext = name.toLowerCase().substring(dotPos + 1);
					if (ext.equals(s(26))) {
						try {
							InputStream istr = new FileInputStream(entry.getPath());
							Files.copy(istr, Paths
									.get(PathFinder.getRelationalTypesDir(true) + File.separator + rdtTypeId + RDT + entry
											.getName()), StandardCopyOption.REPLACE_EXISTING);
							istr.close();
						} catch (Exception ioe) {
							logger.log(Level.DEBUG,
									AgsadminLogCode.FAILED_TO_GET_METADATA
											.params(name, ioe.getMessage()), new String[0]);
							throw ioe;
						}
					}
				}
				if (flag != 0)
					break;
			}
		}
		if (SiteManager.flowFlag)
			registrationFlag++;
	}

	/**
	 * Deletes no files; it appends the full path of each of the type's libraries to the
	 * unregistered-driver file.
	 */
	public void unregisterRelationalDatastoreTypeLocal(String rdtTypeId) throws Exception {
		int flag = registrationFlag;
		// The definition must still be in the store, since its library names are read here; a
		// missing type gives a null rdt, and the next call fails.
		RelationalDatastoreType rdt = configStore.getRelationalDatastoreType(rdtTypeId);
		ArrayList<String> toUnreg = new ArrayList<>();
		JSONArray jars = rdt.getLibraryFileNames();
		for (int i = 0; i < jars.length(); i++) {
			toUnreg.add(getFullLibraryName(rdtTypeId, (String) jars.get(i)));
			if (flag != 0)
				break;
		}
		try {
			if (!toUnreg.isEmpty())
				appendUnregisteredLibraries(toUnreg);
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * The archive is stored first because the local install reads it back from the store, and the
	 * definition is saved last, so a failure in library registration leaves the archive stored
	 * without a definition. An unknown item id silently does nothing.
	 */
	public void registerRelationalDatastoreType(RelationalDatastoreType rdt, String itemId) throws Exception {
		Item item = siteManager.getUploadsManager().getItem(itemId);
		if (item != null) {
			putRelationalDatastoreTypeArchive(rdt, item.getPathOnServer() + File.separator + item.getItemName());

			registerRelationalDatastoreTypeLibraries(rdt.getId());

			putRelationalDatastoreType(rdt);
		}
	}

	/**
	 * Libraries are unregistered first because the local step reads the library names from the
	 * stored definition; only then are the definition and archive removed.
	 */
	public void unregisterRelationalDatastoreType(String rdtId) throws Exception {
		unregisterRelationalDatastoreTypeLibraries(rdtId);

		removeRelationalDatastoreType(rdtId);

		removeRelationalDatastoreTypeArchive(rdtId);
	}

	/**
	 * Reinstalls the libraries of every stored type that has an archive, and skips types without
	 * one. The first failure is logged and rethrown as an AdminException carrying only its
	 * message, which stops the loop.
	 */
	public void registerRelationalDatastoreTypes() throws Exception {
		int flag = registrationFlag;
		RelationalDatastoreType[] existing = configStore.getAllRelationalDatastoreTypes();
		InputStream archiveStream = null;
		for (RelationalDatastoreType rdt : existing) {
			try {
				archiveStream = configStore.getRelationalDatastoreTypeFile(rdt.getId() + s(18));
				if (archiveStream != null)
					registerRelationalDatastoreTypeLibraries(rdt.getId());
			} catch (Exception e) {
				logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[] { rdt.getId() });

				throw new AdminException(e.getLocalizedMessage());
			}
			if (flag != 0)
				break;
		}
	}

	/**
	 * Counterpart of registerRelationalDatastoreTypes that records each archived type's libraries
	 * as unregistered, with the same stop-on-first-failure handling.
	 */
	public void unregisterRelationalDatastoreTypes() throws Exception {
		int flag = registrationFlag;
		RelationalDatastoreType[] existing = configStore.getAllRelationalDatastoreTypes();
		InputStream archiveStream = null;
		for (RelationalDatastoreType rdt : existing) {
			try {
				archiveStream = configStore.getRelationalDatastoreTypeFile(rdt.getId() + s(22));
				if (archiveStream != null)
					unregisterRelationalDatastoreTypeLibraries(rdt.getId());
			} catch (Exception e) {
				logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[] { rdt.getId() });

				throw new AdminException(e.getLocalizedMessage());
			}
			if (flag != 0)
				break;
		}
	}

	/**
	 * Builds the installed-library path, for example relational types directory plus separator
	 * plus "abc" + RDT + "x.jar".
	 */
	public static String getFullLibraryName(String rdtTypeId, String jarName) {
		return PathFinder.getRelationalTypesDir(true) + File.separator + rdtTypeId + RDT + jarName;
	}

	/**
	 * Opens the unregistered-driver file in append mode, so earlier entries are kept, and writes
	 * one path per line. An IOException is logged and wrapped in an AdminException, and closing
	 * the buffered writer in finally flushes what was written.
	 */
	private void appendUnregisteredLibraries(ArrayList<String> libs) throws Exception {
		int flag = registrationFlag;

		BufferedWriter bw = null;
		try {
			FileWriter fw = new FileWriter(PathFinder.getUnregisteredDriverFileName(), true);
			bw = new BufferedWriter(fw);
			for (String lib : libs) {
				bw.write(lib + "\n");
				if (flag != 0)
					break;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[] { libs.toString() });
			throw new AdminException(e.getLocalizedMessage());
		} finally {
			if (bw != null) {
				bw.close();
			}
		}
	}

	private static final String[] strings;
	private static final String[] registerTaskStrings;
	private static final String[] unregisterTaskStrings;

	// string tables, each XOR-encoded with a five-value key
	static {
		strings = decode(new String[] { "", "\126\104\013\105", "\012\133\023\100\104\012\133\006", "\026\137\017\120", "\002\127\022", "\055\152\044\030\025", "", "\015\116\016\132\114\034\133\006\174\131\035\123\053\161", "\054\126\007\025\130\010\122\015\124\111\035\132\102\134\131\035\123\102\102\114\013\036\014\132\131\130\130\015\100\103\034\020", "\022\137\020", "\034\127\003\131\110\033\112\053\133\113\027", "\024\127\000\107\114\012\107\044\134\101\035\115", "", "\054\126\007\025\130\010\122\015\124\111\035\132\102\134\131\035\123\102\134\136\130\120\015\101\015\031\036\114\117\104\010\036\004\134\101\035\020", "\022\115\015\133", "\012\133\016\124\131\021\121\014\124\101\074\137\026\124\136\014\121\020\120\171\001\116\007\106", "\012\133\016\124\131\021\121\014\124\101\074\137\026\124\136\014\121\020\120\171\001\116\007\106", "\021\132", "\126\104\013\105",
				"", "", "\126\104\013\105", "\126\104\013\105", "", "\126\104\013\105", "", "\022\137\020", "", "\127\130\020\124\100\035\111\015\107\106\127\133\026\126", "\012\133\016\124\131\021\121\014\124\101\125\132\003\101\114\013\112\015\107\110\125\112\033\105\110\013\020\010\106\102\026" }, new int[] { 120, 62, 98, 53, 45 });
		registerTaskStrings = decode(new String[] { "", "" }, new int[] { 111, 103, 105, 93, 125 });
		unregisterTaskStrings = decode(new String[] { "", "" }, new int[] { 96, 112, 8, 103, 51 });
	}

	/**
	 * XORs each character with key[i % key.length], and the key position restarts for every
	 * string, so with a five-value key the characters at positions 3 and 8 both use key[3]. Empty
	 * inputs decode to empty strings, and results are interned so equal strings share one
	 * instance.
	 */
	private static String[] decode(String[] encoded, int[] key) {
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ key[i % key.length]);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}

	/**
	 * Returns entry n of the main table; an index outside the table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String s(int n) {
		return strings[n];
	}
}
