package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * This call will create a singleton instance of ServiceManager
 * This singleton will get initialized when used the first time
 *
 */
public class ServiceManagerImpl {

	private ServiceManagerImpl() {
	}

	public void initialize(ConfigStore configStore) {
        this.configStore = configStore;
    }

	// Singleton implementation for ServiceManager
	// Only one instance required of ServiceManager
	private static class Holder {
		private static final ServiceManagerImpl INSTANCE = new ServiceManagerImpl();
	}

	/**
	 * Return singleton instance, taking the config store from the site manager if none was set
	 */
	public static ServiceManagerImpl getInstance() {
	    if(configStore == null)
    	    configStore = SiteManager.getInstance().getConfigStore();
		return Holder.INSTANCE;
	}

	protected Logger _logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());


	/**
	 * Clears caches for feature services that depend on specified relational catalog service.
	 *
	 * @param workspaceFolder the folder into which the relational catalog service was added
	 * @param service an object representing the relational catalog service for clearing cache for
	 *
	 * @throws Exception an error occurred clearing cache for dependent feature services
	 */
	public void clearCachedDependentFeatureServices(
			String workspaceFolder, Service service)
					throws Exception {
		String serviceFullName =
				getServiceFullName(workspaceFolder, service.getName());
		String restResourceCacheKey =
				getServiceCacheKey(serviceFullName, service.getType());
		if (restResourceCacheKey == null)
		{
			return;
		}

		_logger.debug(STRINGS[18] + restResourceCacheKey);

		if (!service.getType().equals(GISServiceTypes.RelationalCatalogServer.toString()))
		{
			return;
		}

		// Check if any feature services are dependent on this relational catalog service
		// and clear the cache for those feature services
		String fullname = serviceFullName + "" + service.getType();
		JSONArray jsonArray = SiteManager.getInstance().getServiceManager().getDependentFeatureServices(fullname);
		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String folderName = jsonObject.getString(STRINGS[17]);
			String featureServiceName = jsonObject.getString(STRINGS[19]);
			// Need to clear cache for both folder item and non-folder item
			RestConfigManager.clearRestCache(folderName, featureServiceName, GISServiceTypes.FeatureServer.toString());
			RestConfigManager.clearRestCache(folderName, getServiceCacheKey(
					getServiceFullName(folderName, featureServiceName),GISServiceTypes.FeatureServer.toString()),GISServiceTypes.FeatureServer.toString());
		}
	}

	// Hold a reference to configStore which can be assigned to the ServiceManagerImpl
	// after the constructor has been called.
	private static ConfigStore configStore = null;

	/**
	 * Encrypts Relational Catalog Service properties' values that represent connection strings
	 * or that the registered datastore type marks as encrypted.
	 *
	 * @param service a Relational Catalog Service to encrypt properties for
	 *
	 * @throws JSONException an error when parsing Relational Catalog Service properties
	 */
	public void encryptRelationalCatalogServiceUserProperties(Service service)
			throws JSONException, AdminException {
		JSONObject jsonProperties = service.getJsonProperties();
		if (jsonProperties != null) {
			JSONObject jsonConfigProperties = jsonProperties.getJSONObject(STRINGS[29]);
			if (jsonConfigProperties != null) {
				RelationalDatastoreType type = SiteManager.getInstance().getRelationalDatastoreTypeManager()
						.getRegisteredRelationalDatastoreType(jsonConfigProperties.getString(STRINGS[26]));
				if (type != null) {
					JSONArray jsonArray = jsonConfigProperties.getJSONArray(STRINGS[24]);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						if (jsonObject.getString(STRINGS[30]).equals(STRINGS[25]))
						{
							jsonObject.put(STRINGS[23],KeyUtil.encryptKey(jsonObject.getString(STRINGS[31]),true));
						}
						else if (type.isPropertyEncrypted(jsonObject.getString(STRINGS[28])))
						{
							jsonObject.put(STRINGS[27],KeyUtil.encryptKey(jsonObject.getString(STRINGS[32]),true));
						}

					}
				}
			}
		}
	}

	/**
	 * Decrypts Relational Catalog Service properties' values that represent connection strings
	 * or that the registered datastore type marks as encrypted.
	 *
	 * @param file a configuration file containing a Relational Catalog Service to decrypt properties for
	 *
	 * @return the decrypted version of the configuration file
	 *
	 * @throws Exception an error when parsing Relational Catalog Service properties
	 */
	public String decryptRelationalCatalogServiceUserProperties(String file)
			throws Exception {
		JSONObject jsonObject = new JSONObject(file);
		_logger.debug(STRINGS[12]
				+ jsonObject.getString(STRINGS[5]));
		JSONObject jsonConfigProperties = jsonObject.getJSONObject(STRINGS[9]);
		if (jsonConfigProperties != null) {

			JSONObject jsonConfigProperties2 = jsonConfigProperties.getJSONObject(STRINGS[13]);
			if (jsonConfigProperties2 != null) {
				String type = jsonConfigProperties2.getString(STRINGS[4]);
				RelationalDatastoreType datastoreType = SiteManager.getInstance().getRelationalDatastoreTypeManager()
						.getRegisteredRelationalDatastoreType(type);
				JSONArray jsonArray = jsonConfigProperties2.getJSONArray(STRINGS[6]);
				if(jsonArray != null)
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject2 = (JSONObject) jsonArray.get(i);
						if (jsonObject2.getString(STRINGS[8]).equals(STRINGS[7])
								|| (datastoreType != null && datastoreType.isPropertyEncrypted(jsonObject2.getString(STRINGS[14]))))
						{
							jsonObject2.put(STRINGS[10],KeyUtil.decryptKey(jsonObject2.getString(STRINGS[11])));
						}
					}
			}
		}
		return jsonObject.toString();
	}


	public String getServiceFullName(String strFolderName,
			String serviceName)
	{
		String strServiceName = serviceName;
		if (strFolderName != null && strFolderName.length() > 0 && !strFolderName.equalsIgnoreCase(""))
		{
			strServiceName = strFolderName + "/" + serviceName;
		}
		return strServiceName;
	}


	public String getServiceCacheKey(String strServiceName, String serviceType)	{
		String strResourceName = null;

		if (serviceType.equals(GISServiceTypes.FeatureServer.toString())){
			strResourceName = STRINGS[15] + strServiceName;
		}
		else if (serviceType.equals(GISServiceTypes.RelationalCatalogServer.toString())){
			strResourceName = STRINGS[16] + strServiceName;
		}

		return strResourceName;
	}

	public static String getRelationalTypeId(JSONObject file) throws JSONException
	{
		String typeId = null;
		if (file != null)
		{
			JSONObject jsonProps = file.optJSONObject(STRINGS[22]);
			if (jsonProps != null)
			{
				JSONObject jsonTypeProps = jsonProps.optJSONObject(STRINGS[20]);
				if (jsonTypeProps != null)
				{
					typeId = jsonTypeProps.optString(STRINGS[21]);
				}
			}
		}
		return typeId;
	}

	/**
	 * Looks for sourcecatalog string representing the relational catalog services which the document was created from.
	 * If there isn't any such property set on the doc, or the catalog isn't hosted as a service, null is returned
	 *
	 * @param sourceCatalog
	 *
	 * @return relational catalog portal item id stored in the portal properties of the relational catalog service
	 *
	 * @throws AdminException
	 */
	public static String getRelationalCatalogPortalItemID(String sourceCatalog) throws AdminException{
		if (!sourceCatalog.isEmpty()) {
			int indexOfLastSlash = sourceCatalog.lastIndexOf("");
			if (indexOfLastSlash > 0) {
				String type = sourceCatalog.substring(indexOfLastSlash + 1);
				if (type.equals(GISServiceTypes.RelationalCatalogServer.toString())) {
					String sourceCatalogPortalName = sourceCatalog.substring(0, indexOfLastSlash);
					int lastSourceCatalogPortalNameIndex = sourceCatalogPortalName.lastIndexOf("");
					String folder = sourceCatalogPortalName.substring(0, lastSourceCatalogPortalNameIndex);
					String svcName = sourceCatalogPortalName.substring(lastSourceCatalogPortalNameIndex + 1);

					Service catalogSvc = configStore.getService(folder, svcName, type);
					if (catalogSvc != null) {
						PortalProperties portalProps = catalogSvc.getPortalProperties();
						if (portalProps != null) {
							JSONArray profInfos = portalProps.optJSONArray(STRINGS[0]);
							if (profInfos != null) {
								for (int i = 0; i < profInfos.length(); i++) {
									JSONObject value = profInfos.getJSONObject(i);
									String portalName = value.optString(STRINGS[2]);
									if (portalName != null) {
										if (portalName.equals(GISServiceTypes.RelationalCatalogServer.toString())
												|| portalName.equals(STRINGS[3])) {
											return value.optString(STRINGS[1]);
										}
									}
								}
							}
						}
					}

				}

			}
		}
		return null;
	}

	private final static String SERVICEPREFIX;
	private final static String RELATIONALCATALOGPREFIX;
	private final static String OTHER_PREFIX;

	// Lookup strings used by this class, decoded once at class load
	private static final String[] STRINGS;

	static {
		SERVICEPREFIX = decode("");
		RELATIONALCATALOGPREFIX = decode("");
		OTHER_PREFIX = decode("");
		STRINGS = new String[] {
				decode(""), decode(""), decode(""), decode(""), decode("\043\073\064\143"),
				decode("\044\047\066\160\171\064\047\012\147\175\062"), decode("\042\061\041\164\100\045\055\064\143\142\043\053\041\165"), decode("\064\055\052\150\165\064\066\055\151\176\004\066\066\157\176\060"), decode("\071\043\051\143"), decode("\047\060\053\166\165\045\066\055\143\143"),
				decode("\041\043\050\163\165"), decode("\041\043\050\163\165"), decode(""), decode("\064\055\052\150\165\064\066\055\151\176\007\060\053\166\165\045\066\055\143\143"), decode("\071\043\051\143"),
				decode(""), decode(""), decode("\061\055\050\142\165\045\014\045\153\165"), decode(""), decode("\044\047\066\160\171\064\047\012\147\175\062"),
				decode("\064\055\052\150\165\064\066\055\151\176\007\060\053\166\165\045\066\055\143\143"), decode("\043\073\064\143"), decode("\047\060\053\166\165\045\066\055\143\143"), decode("\041\043\050\163\165"), decode("\042\061\041\164\100\045\055\064\143\142\043\053\041\165"),
				decode("\064\055\052\150\165\064\066\055\151\176\004\066\066\157\176\060"), decode("\043\073\064\143"), decode("\041\043\050\163\165"), decode("\071\043\051\143"), decode("\064\055\052\150\165\064\066\055\151\176\007\060\053\166\165\045\066\055\143\143"),
				decode("\071\043\051\143"), decode("\041\043\050\163\165"), decode("\041\043\050\163\165")
		};
	}

	// XORs each character with a five-value repeating key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 87;
					break;
				case 1:
					key = 66;
					break;
				case 2:
					key = 68;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 16;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
