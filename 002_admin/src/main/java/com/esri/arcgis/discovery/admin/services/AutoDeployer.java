/*
 * Deploys a folder of service definitions into the site, then loads any metric files from that
 * folder into the config store. The constructor stores the deployment directory and loads an
 * optional properties bundle into a static field. deploy() later reads that bundle through
 * loadFolders, loadServices and the item-info builders. For each folder from the folders file,
 * plus the root folder, deploy() parses that folder's services file after replacing path
 * placeholders with the site's server directories. It reconciles each service with any existing
 * one, then creates or starts it and uploads its item info and thumbnail.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instances share one static resourceBundle, so constructing a second AutoDeployer replaces the
 * bundle that every existing instance reads.
 */
public class AutoDeployer {

    public static final String FOLDERS_FILE = "";
    public static final String SERVICES_FILE_PREFIX = "";
    public static final String SERVICES_FILE_SUFFIX = "";
    public static final String METRICS_DIR = "";
    public static final String AGSSERVER = "";
    public static final String OUTPUT_DIR = "";
    public static final String VIRTUAL_OUTPUT_DIR = "";
    public static final String JOBS_DIR = "";
    public static final String VIRTUAL_JOBS_DIR = "";
    public static final String INDEX_DIR = "";
    public static final String CACHE_DIR = "";
    public static final String VIRTUAL_CACHE_DIR = "";
    public static final String SUBS_PROP_PREFIX = "";
    public static final String SUBS_PROP_SUFFIX = "";
    /**
     * Root for every file this class opens: the folders file, the per-folder services files,
     * thumbnails, the metrics directory and, through ResourceControl, the properties bundle.
     */
    private String deployDir = null;
    private Logger logger;
    /**
     * Static and overwritten by each constructor; null means folder descriptions, service
     * descriptions and bundle item info are all skipped.
     */
    private static ResourceBundle resourceBundle;

    /**
     * The logger is created before the null check on deployDir, so it exists even when the check
     * rejects the argument.
     */
    public AutoDeployer(String deployDir) {
        this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        Args.checkForNull(new Object[]{deployDir});
        this.deployDir = deployDir;
        // Loaded here so that loadFolders and loadServices can read it later in deploy(); it stays
        // null when the bundle cannot be loaded.
        resourceBundle = getResourceBundle(deployDir + File.separator + stringTable[15]);
    }

    /**
     * Returns the names of the processed services in processing order. Any exception is logged at
     * debug level and rethrown as AdminException. Nothing is rolled back, so services handled
     * before a failure stay created, edited or deleted. defaultClusterNameToChange is the cluster
     * tried when a service's own cluster does not exist.
     */
    public List<FQServiceName> deploy(String defaultClusterNameToChange) throws AdminException {
        ArrayList deployedServicesNames = new ArrayList();
        InputStream streamToBeClosed = null;
        try {
            String geometryServiceFolder = null;
            String geometryServiceName = null;
            Service existingGeometryService = null;
            // The option is set only when an operation context is bound; with no context the
            // deploy still runs.
            AdminOperationContext context = AdminOperationContextManager.getContext();
            if (context != null) {
                context.setOption(stringTable[40], stringTable[44]);
            }
            ArrayList folders = new ArrayList();
            ConfigStore configStore = SiteManager.getInstance().getConfigStore();
            Folder[] existingFolders = configStore.getAllFolders();

            // Scans every existing service for a GeometryServer. When several exist, the last one
            // seen wins because each match overwrites the three variables.
            for (int folderIndex = 0; folderIndex < existingFolders.length; ++folderIndex) {
                Folder existingFolder = existingFolders[folderIndex];
                Service[] existingServices = configStore.getAllServices(existingFolder.getName());

                for (int serviceIndex = 0; serviceIndex < existingServices.length; ++serviceIndex) {
                    Service existingService = existingServices[serviceIndex];
                    if (existingService.getType().equals(GISServiceTypes.GeometryServer.toString())) {
                        geometryServiceFolder = existingFolder.getName();
                        geometryServiceName = existingService.getName();
                        existingGeometryService = existingService;
                    }
                }
            }

            ServiceManager serviceManager = SiteManager.getInstance().getServiceManager();
            // The root folder is appended after the folders from the file, so root services are
            // handled last.
            folders.addAll(Arrays.asList(this.loadFolders()));
            folders.add(serviceManager.getFolder("/"));
            Iterator folderIterator = folders.iterator();

            while (folderIterator.hasNext()) {
                Folder folder = (Folder) folderIterator.next();
                String folderName = folder.getName();
                // A missing folder is created before its services are loaded, so that
                // createService below has a folder to target.
                if (serviceManager.getFolder(folderName) == null) {
                    serviceManager.createFolder(folder);
                }

                // The map keeps file order. Managed-service lookups below use service names, so
                // they only find services from this same folder.
                Map services = this.loadServices(folder.getName());
                Iterator serviceIterator = services.values().iterator();

                while (serviceIterator.hasNext()) {
                    Service service = (Service) serviceIterator.next();
                    Service foundService = null;
                    String serviceName = service.getName();
                    String serviceType = service.getType();
                    String serviceFolder = folder.getName();

                    // A geometry service is matched by type alone. The existing one's folder and
                    // name then replace the incoming ones for the delete, start and recorded name
                    // that follow. With no existing geometry service, foundService stays null and
                    // the service is created as new.
                    if (serviceType.equals(GISServiceTypes.GeometryServer.toString())) {
                        if (existingGeometryService != null) {
                            foundService = existingGeometryService;
                            serviceFolder = geometryServiceFolder;
                            serviceName = geometryServiceName;
                        }
                    } else {
                        foundService = serviceManager.getService(serviceFolder, serviceName, serviceType);
                    }

                    if (foundService != null) {
                        // The existing item info is copied onto foundService before its properties
                        // are merged into the incoming service. This lets the merge carry the old
                        // description, summary, tags, access information and thumbnail forward.
                        Map itemInfoMap = ServiceItemInfo.toMap(SiteManager.getInstance().getServiceManager().getServiceItemInfo(serviceFolder, serviceName, service.getType()));
                        foundService.setItemInfoDescription((String) itemInfoMap.get(stringTable[37]));
                        foundService.setItemInfoSummary((String) itemInfoMap.get(stringTable[39]));
                        foundService.setItemInfoTags(Arrays.asList(((String) itemInfoMap.get(stringTable[47])).split("")));
                        foundService.setItemInfoAccessInformation((String) itemInfoMap.get(stringTable[41]));
                        foundService.setItemInfoThumbnailFile((String) itemInfoMap.get(stringTable[46]));
                        service.mergeServiceProperties(foundService);
                        // The incoming service inherits the existing cluster here, and
                        // resolveClusterName then checks that this cluster still exists.
                        service.setClusterName(foundService.getClusterName());
                        // For the type named by stringTable[42], the existing service is edited in
                        // place. For every other type it is deleted so that createService further
                        // down can recreate it.
                        if (service.getType().equalsIgnoreCase(stringTable[42])) {
                            service.setClusterName(this.resolveClusterName(service.getClusterName(), defaultClusterNameToChange));
                            serviceManager.editService(serviceFolder, service);
                        } else {
                            ArrayList servicesToDelete = new ArrayList();
                            servicesToDelete.add(new FQServiceName(serviceFolder, serviceName, serviceType));
                            serviceManager.deleteServicesEx(servicesToDelete, false);
                        }
                    }

                    // Runs for every service, including one already resolved and edited above, so
                    // an unknown cluster name never reaches createService.
                    service.setClusterName(this.resolveClusterName(service.getClusterName(), defaultClusterNameToChange));
                    // Copies the parent's pool and timeout settings onto each managed service
                    // listed in the same file. Because services are created in map order, this
                    // affects only managed services that come after their parent.
                    if (service.isManagedServiceAvailable()) {
                        JSONArray managedServices = service.getManagedServices();

                        for (int managedIndex = 0; managedIndex < managedServices.length(); ++managedIndex) {
                            String managedServiceName = managedServices.getString(managedIndex);
                            if (services.containsKey(managedServiceName)) {
                                Service managedService = (Service) services.get(managedServiceName);
                                managedService.setMaxInstancesPerNode(service.getMaxInstancesPerNode());
                                managedService.setMinInstancesPerNode(service.getMinInstancesPerNode());
                                managedService.setMaxWaitTime(service.getMaxWaitTime());
                                managedService.setMaxIdleTime(service.getMaxIdleTime());
                                managedService.setMaxUsageTime(service.getMaxUsageTime());
                            }
                        }
                    }

                    // A service is started on creation only when its configured state is STARTED.
                    boolean startService = service.getConfiguredState() == State.STARTED;
                    // Services of the type named by stringTable[38] are created only when no match
                    // exists. A match is left in place and only started when its configured state
                    // is STARTED. All other types always reach createService.
                    if (service.getType().equalsIgnoreCase(stringTable[38])) {
                        if (foundService == null) {
                            serviceManager.createService(serviceFolder, service, startService);
                        } else if (startService) {
                            ArrayList servicesToStart = new ArrayList();
                            servicesToStart.add(new FQServiceName(serviceFolder, serviceName, serviceType));
                            serviceManager.startServices(servicesToStart);
                        }
                    } else {
                        serviceManager.createService(serviceFolder, service, startService);
                    }

                    // The recorded name uses the possibly replaced folder and name, so a matched
                    // geometry service is reported under its existing location.
                    deployedServicesNames.add(new FQServiceName(serviceFolder, serviceName, serviceType));
                    String itemInfoJson = this.buildItemInfo(serviceFolder, service, foundService);
                    if (itemInfoJson != null) {
                        ServiceItemInfo itemInfo = new ServiceItemInfo(itemInfoJson);
                        String thumbnailFile = service.getItemInfoThumbnailFile();
                        // Only the file name part of the configured thumbnail is used. For
                        // example, "images/a.png" is looked up as a.png under deployDir, then the
                        // stringTable[45] directory, then a subdirectory built from the service
                        // name and type.
                        if (thumbnailFile != null) {
                            // The configured name is set first so the item info still names a
                            // thumbnail when the file is not on disk. In that case no thumbnail
                            // data is attached.
                            itemInfo.setThumbnailFilename(thumbnailFile);
                            String thumbnailPath = this.deployDir + File.separator + stringTable[45] + File.separator + service.getName() + "" + service.getType() + File.separator + (new File(thumbnailFile)).getName();
                            File thumbnail = new File(thumbnailPath);
                            if (thumbnail.exists()) {
                                // The stream is kept in the method-level variable so that the
                                // finally block can close it if updateServiceItemInfo throws.
                                streamToBeClosed = new FileInputStream(thumbnail);
                                itemInfo.setThumbnailData(streamToBeClosed);
                                itemInfo.setThumbnailFilename(thumbnail.getName());
                            }
                        }

                        serviceManager.updateServiceItemInfo(serviceFolder, service.getName(), service.getType(), itemInfo);
                        if (streamToBeClosed != null) {
                            streamToBeClosed.close();
                        }
                    }
                }
            }

            // Metrics are stored only after every folder's services are processed, and only when
            // the metrics directory exists.
            String metricsDirPath = this.deployDir + File.separator + stringTable[43];
            File metricsDir = new File(metricsDirPath);
            if (metricsDir.exists() && metricsDir.isDirectory()) {
                Metric[] metrics = this.getAllMetrics(metricsDirPath);

                for (int metricIndex = 0; metricIndex < metrics.length; ++metricIndex) {
                    configStore.putMetric(metrics[metricIndex]);
                }
            }

            return deployedServicesNames;
        } catch (Exception e) {
            this.logger.debug(e);
            throw new AdminException(e);
        } finally {
            // Closes the last opened thumbnail stream on both success and failure, and ignores any
            // error from the close.
            if (streamToBeClosed != null) {
                try {
                    streamToBeClosed.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
    }

    /**
     * Returns an empty array when the directory is missing. Files that are empty or fail to parse
     * are dropped without logging, so one bad file does not stop the others. The order follows
     * File.list, which the platform does not specify.
     */
    public Metric[] getAllMetrics(final String _metricsStoreDirPath) throws AdminException {
        try {
            ArrayList metrics = new ArrayList();
            File metricsStrDir = new File(_metricsStoreDirPath);
            String[] fileNames = metricsStrDir.list(new AutoDeployer.MetricFileFilter());
            // File.list returns null when the path is not a directory or cannot be read.
            if (fileNames != null) {
                int count = fileNames.length;

                for (int index = 0; index < count; ++index) {
                    String fileName = fileNames[index];
                    String metricContent = FileUtil.readFileAsString(_metricsStoreDirPath + File.separator + fileName);
                    if (metricContent != null && !metricContent.isEmpty()) {
                        try {
                            Metric metric = Metric.fromJSONString(metricContent);
                            metrics.add(metric);
                        } catch (Exception e) {
                            ;
                        }
                    }
                }
            }

            return (Metric[]) metrics.toArray(new Metric[0]);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Falls back in three steps. With clusters C and D, requesting "A" with default "B" gives "A"
     * if A exists, else "B" if B exists, else "C". With no clusters at all, the default name is
     * returned even though no cluster has it.
     */
    private String resolveClusterName(String clusterName, String defaultClusterNameToChange) throws Exception {
        Object clusName = null;
        ClusterManager clusterManager = SiteManager.getInstance().getClusterManager();
        if (clusterManager.getCluster(clusterName) != null) {
            return clusterName;
        } else if (clusterManager.getCluster(defaultClusterNameToChange) != null) {
            return defaultClusterNameToChange;
        } else {
            Cluster[] allClusters = clusterManager.getAllClusters();
            return allClusters != null && allClusters.length > 0 ? allClusters[0].getClusterInfo().getClusterName() : defaultClusterNameToChange;
        }
    }

    /**
     * Returns an empty array when the folders file is missing, cannot be parsed, or the query
     * yields no node list. Each matching element at any depth is turned into a Folder by
     * XMLSerializer.
     */
    private Folder[] loadFolders() throws Exception {
        Folder[] folderArr = new Folder[0];
        String filePath = this.deployDir + File.separator + stringTable[31];
        if (!(new File(filePath)).exists()) {
            return folderArr;
        } else {
            Document document = XMLUtil.openXMLDocument(filePath);
            if (document == null) {
                return folderArr;
            } else {
                XPathQueryBuilder builder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
                builder.addElement(stringTable[30]);
                builder.addElement(stringTable[28]);
                Object queryResult = XMLUtil.runXPathQuery(builder.toXPath(), document, XPathConstants.NODESET);
                if (queryResult != null && queryResult instanceof NodeList) {
                    NodeList folderElements = (NodeList) queryResult;
                    Folder[] folders = new Folder[folderElements.getLength()];

                    for (int folderIndex = 0; folderIndex < folderElements.getLength(); ++folderIndex) {
                        folders[folderIndex] = XMLSerializer.xmlToFolder((Element) folderElements.item(folderIndex));
                        // containsKey guards getString, which throws MissingResourceException for
                        // a missing key. A bundle description replaces the one from the file only
                        // when its key exists.
                        if (resourceBundle != null && resourceBundle.containsKey(stringTable[29] + folders[folderIndex].getName() + stringTable[27])) {
                            String folderDescription = resourceBundle.getString(stringTable[29] + folders[folderIndex].getName() + stringTable[27]);
                            if (folderDescription != null) {
                                folders[folderIndex].setDescription(folderDescription);
                            }
                        }
                    }

                    return folders;
                } else {
                    return folderArr;
                }
            }
        }
    }

    /**
     * A missing file, an unparsable document or a non-node-list result each give an empty map,
     * which deploy() treats as a folder with no services. The content passes through
     * replacePathVariables before parsing. That method looks up all four server directory types,
     * so a missing type aborts the load even when the file uses none of its placeholders.
     */
    private Map<String, Service> loadServices(String folderName) throws Exception {
        String filePath = this.getServicesFilePath(folderName);
        File file = new File(filePath);
        if (!file.exists()) {
            return new LinkedHashMap();
        } else {
            String fileContent = FileUtil.readFileAsString(filePath);
            InputStream fileStream = StreamUtil.convertToStream(this.replacePathVariables(fileContent));
            Document document = XMLUtil.openXMLDocument(fileStream);
            if (document == null) {
                return new LinkedHashMap();
            } else {
                XPathQueryBuilder builder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
                builder.addElement(stringTable[50]);
                builder.addElement(stringTable[51]);
                Object queryResult = XMLUtil.runXPathQuery(builder.toXPath(), document, XPathConstants.NODESET);
                if (queryResult != null && queryResult instanceof NodeList) {
                    NodeList serviceElements = (NodeList) queryResult;
                    LinkedHashMap services = new LinkedHashMap();

                    for (int i = 0; i < serviceElements.getLength(); ++i) {
                        Service service = XMLSerializer.xmlToService((Element) serviceElements.item(i));
                        if (resourceBundle != null) {
                            // A bundle description overrides the one in the file only when it is
                            // non-empty. A missing key comes back as null from getBundleValue.
                            String svcDesc = this.getBundleValue(folderName, service.getName());
                            if (svcDesc != null && svcDesc.length() > 0) {
                                service.setDescription(svcDesc);
                            }
                        }

                        // Keyed by name. When a name repeats, the later definition replaces the
                        // earlier one but keeps the earlier one's position, since a LinkedHashMap
                        // does not reorder on re-insertion.
                        services.put(service.getName(), service);
                    }

                    return services;
                } else {
                    return new LinkedHashMap();
                }
            }
        }
    }

    /**
     * Builds the key from a prefix, the folder name when it is non-empty, the service name and a
     * suffix. A missing key throws inside getString, which is logged and turned into null.
     */
    private String getBundleValue(String folderName, String serviceName) {
        try {
            String key = stringTable[36] + (folderName != null && !folderName.equals("") ? folderName + "" : "") + serviceName + "";
            return resourceBundle.getString(key + stringTable[35]);
        } catch (Exception e) {
            this.logger.debug(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Each placeholder is replaced literally, not as a regular expression, and every occurrence is
     * replaced. For each server directory type, the first directory returned by the system manager
     * supplies both the physical path and, where used, the virtual path.
     */
    private String replacePathVariables(String sddraContent) throws Exception {
        String arcgisHome = stringTable[7];
        if (sddraContent.contains(arcgisHome)) {
            sddraContent = sddraContent.replace(arcgisHome, PathFinder.getArcGISHomeDir());
        }

        ServerDirectory outputObj = this.getOutputDirectory();
        String outputDir = stringTable[10];
        if (sddraContent.contains(outputDir)) {
            sddraContent = sddraContent.replace(outputDir, outputObj.getDirectoryPath());
        }

        String virtualOutputDir = stringTable[6];
        if (sddraContent.contains(virtualOutputDir)) {
            sddraContent = sddraContent.replace(virtualOutputDir, outputObj.getVirtualPath());
        }

        ServerDirectory jobsObj = this.getJobsDirectory();
        String jobsDir = stringTable[11];
        if (sddraContent.contains(jobsDir)) {
            sddraContent = sddraContent.replace(jobsDir, jobsObj.getDirectoryPath());
        }

        String virtualJobsDir = stringTable[9];
        if (sddraContent.contains(virtualJobsDir)) {
            sddraContent = sddraContent.replace(virtualJobsDir, jobsObj.getVirtualPath());
        }

        ServerDirectory indexObj = this.getIndexDirectory();
        String indexDir = stringTable[12];
        if (sddraContent.contains(indexDir)) {
            sddraContent = sddraContent.replace(indexDir, indexObj.getDirectoryPath());
        }

        ServerDirectory cacheObj = this.getCacheDirectory();
        String cacheDir = stringTable[13];
        if (sddraContent.contains(cacheDir)) {
            sddraContent = sddraContent.replace(cacheDir, cacheObj.getDirectoryPath());
        }

        String virtualCacheDir = stringTable[8];
        if (sddraContent.contains(virtualCacheDir)) {
            sddraContent = sddraContent.replace(virtualCacheDir, cacheObj.getVirtualPath());
        }

        return sddraContent;
    }

    /**
     * Uses the first CACHE directory. When none is registered, it throws a plain Exception with a
     * message from the table, which deploy() wraps in AdminException; the index, output and jobs
     * lookups below follow the same pattern.
     */
    private ServerDirectory getCacheDirectory() throws Exception {
        ServerDirectory[] serverDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.CACHE);
        if (serverDirs.length == 0) {
            throw new Exception(stringTable[32]);
        } else {
            return serverDirs[0];
        }
    }

    private ServerDirectory getIndexDirectory() throws Exception {
        ServerDirectory[] serverDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);
        if (serverDirs.length == 0) {
            throw new Exception(stringTable[49]);
        } else {
            return serverDirs[0];
        }
    }

    private ServerDirectory getOutputDirectory() throws Exception {
        ServerDirectory[] serverDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.OUTPUT);
        if (serverDirs.length == 0) {
            throw new Exception(stringTable[14]);
        } else {
            return serverDirs[0];
        }
    }

    private ServerDirectory getJobsDirectory() throws Exception {
        ServerDirectory[] serverDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.JOBS);
        if (serverDirs.length == 0) {
            throw new Exception(stringTable[0]);
        } else {
            return serverDirs[0];
        }
    }

    /**
     * A blank folder gives the base services file; otherwise "_" and the folder name go between
     * prefix and suffix. For example, folder "Maps" gives the prefix, then "_Maps", then the
     * suffix.
     */
    private String getServicesFilePath(String folderName) throws Exception {
        return this.deployDir + File.separator + stringTable[33] + (this.isBlank(folderName) ? "" : "_" + folderName + "") + stringTable[34];
    }

    /**
     * Treating "/" as blank maps the root folder to the services file that has no folder part.
     */
    private boolean isBlank(String str) {
        return str == null || str.length() == 0 || str.equalsIgnoreCase("/");
    }

    /**
     * Returns null when there is no bundle or when any key lookup throws. Because getString throws
     * for a missing key, the title, snippet and tags keys must all exist for this to return
     * anything. Empty title or snippet values fall back to the service description.
     */
    public String getItemInfoFromResourceBundle(String folderName, Service service) {
        try {
            if (resourceBundle == null) {
                return null;
            } else {
                String keyPrefix = stringTable[16] + (folderName != null && !folderName.equals("") ? folderName + "" : "") + service.getName() + "" + stringTable[26];
                JSONObject itemInfo = new JSONObject();
                String title = resourceBundle.getString(keyPrefix + stringTable[23]);
                if (title == null || title.length() == 0) {
                    title = service.getDescription();
                }

                itemInfo.putOpt(stringTable[25], title);
                String snippet = resourceBundle.getString(keyPrefix + stringTable[21]);
                if (snippet == null || snippet.length() == 0) {
                    snippet = service.getDescription();
                }

                itemInfo.putOpt(stringTable[17], snippet);
                String tagsArr = resourceBundle.getString(keyPrefix + stringTable[18]);
                // getString never returns null here, so the else branch runs only when the tags
                // key exists with an empty value. In that case the service's own tags are used,
                // preceded by a tag made from the service name plus a table suffix.
                if (tagsArr != null & tagsArr.length() > 0) {
                    String[] tagsList = tagsArr.split("");
                    if (tagsList != null && tagsList.length > 0) {
                        JSONArray tags = new JSONArray();
                        int count = tagsList.length;

                        for (int index = 0; index < count; ++index) {
                            String tag = tagsList[index];
                            tags.put(tag);
                        }

                        itemInfo.put(stringTable[19], tags);
                    }
                } else {
                    List tagList = service.getItemInfoTags();
                    if (tagList != null && tagList.size() > 0) {
                        JSONArray tags = new JSONArray();
                        tags.put(service.getName() + stringTable[20]);

                        for (String tag : (List<String>) tagList) {
                            tags.put(tag);
                        }

                        itemInfo.put(stringTable[24], tags);
                    }
                }

                String thumbnailFile = service.getItemInfoThumbnailFile();
                itemInfo.putOpt(stringTable[22], thumbnailFile);
                return itemInfo.toString();
            }
        } catch (Exception e) {
            this.logger.debug(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * New services (foundService null) take bundle item info first. Otherwise, or when the bundle
     * gives nothing, the JSON is built from the service's own item-info fields, and empty
     * description or summary fields fall back to the service description.
     */
    private String buildItemInfo(String folderName, Service service, Service foundService) {
        String sdraInfo;
        if (foundService == null) {
            sdraInfo = this.getItemInfoFromResourceBundle(folderName, service);
            if (sdraInfo != null) {
                return sdraInfo;
            }
        }

        JSONObject itemInfo = new JSONObject();
        sdraInfo = service.getItemInfoDescription();
        if (sdraInfo == null || sdraInfo.length() == 0) {
            sdraInfo = service.getDescription();
        }

        itemInfo.putOpt(stringTable[1], sdraInfo);
        sdraInfo = service.getItemInfoSummary();
        if (sdraInfo == null || sdraInfo.length() == 0) {
            sdraInfo = service.getDescription();
        }

        itemInfo.putOpt(stringTable[2], sdraInfo);
        List tagList = service.getItemInfoTags();
        JSONArray tags = new JSONArray();
        // With no tags, a single default tag is written, built from the service name and a table
        // suffix; for example "Roads" becomes "Roads" followed by stringTable[3].
        if (tagList != null && tagList.size() > 0) {
            for (String tag : (List<String>) tagList) {
                tags.put(tag);
            }

            itemInfo.put(stringTable[4], tags);
        } else {
            tags.put(service.getName() + stringTable[3]);
            itemInfo.put(stringTable[4], tags);
        }

        String thumbnailFile = service.getItemInfoThumbnailFile();
        itemInfo.putOpt(stringTable[5], thumbnailFile);
        return itemInfo.toString();
    }

    /**
     * Loads the bundle by the base name in stringTable[48] through ResourceControl, which reads it
     * from deployDir. Any failure is logged at debug level and gives null.
     */
    public ResourceBundle getResourceBundle(String filepath) {
        try {
            return ResourceBundle.getBundle(stringTable[48], new AutoDeployer.ResourceControl());
        } catch (Exception e) {
            this.logger.debug(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * An inner class, so newBundle reads the enclosing instance's deployDir. The bundle comes from
     * a file in that directory, not from the class path.
     */
    public class ResourceControl extends ResourceBundle.Control {
        private static final String resourceSuffix;
        private static final String bundleFormat;
        private static final String encoding;

        // Decodes the XOR-obfuscated strings used by this control
        static {
            // The same loop runs three times. Each character is XORed with a key chosen by its
            // position modulo 5: positions 0, 5, 10 use 92; positions 1, 6, 11 use 74; and so on
            // through 38, 117 and 85.
            char[] chars = "".toCharArray();
            int length = chars.length;

            for (int i = 0; i < length; ++i) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 92);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 74);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 38);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 117);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 85);
                }
            }

            resourceSuffix = (new String(chars)).intern();
            chars = "".toCharArray();
            length = chars.length;

            for (int i = 0; i < length; ++i) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 92);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 74);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 38);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 117);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 85);
                }
            }

            bundleFormat = (new String(chars)).intern();
            chars = "".toCharArray();
            length = chars.length;

            for (int i = 0; i < length; ++i) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 92);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 74);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 38);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 117);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 85);
                }
            }

            encoding = (new String(chars)).intern();
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IllegalAccessException, InstantiationException, IOException {
            // getBundle calls this once per format. Returning null for any format other than
            // bundleFormat makes getBundle move on to the next format or candidate locale.
            if (!format.equals(bundleFormat)) {
                return null;
            } else {
                // Only the text after the last '.' is kept, so a dotted base name maps to a file
                // directly in deployDir. For example, "a.b.res" for the root locale becomes "res",
                // and toResourceName then appends '.' and the suffix.
                String bundleName = this.toBundleName(baseName, locale);
                ResourceBundle bundle = null;
                int index = bundleName.lastIndexOf(46);
                if (index != -1) {
                    bundleName = bundleName.substring(index + 1);
                }

                String resName = this.toResourceName(bundleName, resourceSuffix);
                InputStream stream = null;
                InputStreamReader isreader = null;

                try {
                    File file = new File(AutoDeployer.this.deployDir, resName);
                    // A missing file yields a null bundle, which lets getBundle fall back to its
                    // other candidate locales.
                    if (file.isFile()) {
                        stream = new FileInputStream(file);
                    }

                    if (stream == null) {
                        return bundle;
                    }

                    // Reading through a reader sets the file's charset from encoding instead of
                    // leaving it to the PropertyResourceBundle stream constructor.
                    isreader = new InputStreamReader(stream, Charset.forName(encoding));
                    return new PropertyResourceBundle(isreader);
                } finally {
                    try {
                        isreader.close();
                        stream.close();
                    } catch (Exception e) {
                        AutoDeployer.this.logger.debug(e.getLocalizedMessage());
                    }

                }
            }
        }
    }

    /**
     * Accepts an entry by name alone; the name is lowercased before the suffix check, so
     * directories whose names end with the suffix also pass.
     */
    private class MetricFileFilter implements FilenameFilter {
        private static final String suffix;

        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(suffix) ? true : false;
        }

        // Decodes the XOR-obfuscated metric file suffix
        static {
            // Same position-keyed loop as in ResourceControl, but with the key cycle 124, 23, 26,
            // 40, 99.
            char[] chars = "".toCharArray();
            int length = chars.length;

            for (int i = 0; i < length; ++i) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 124);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 23);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 26);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 40);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 99);
                }
            }

            suffix = (new String(chars)).intern();
        }
    }

    /**
     * Indexed by position everywhere in this class, so moving an entry changes which file names,
     * keys, element names and messages the methods use.
     */
    private static final String[] stringTable;

    // Decodes the XOR-obfuscated string table
    static {
        String[] encoded = new String[]{
                "", "\052\116\125\004\047\047\133\122\016\072\040", "\075\105\117\027\045\053\137", "", "\072\112\101\024", "\072\103\123\012\067\040\112\117\013", "\152\120\160\056\007\032\176\147\053\012\001\176\162\067\000\032\164\142\056\007\063", "\152\120\147\065\026\011\142\165\070\035\001\146\143\032", "\152\120\160\056\007\032\176\147\053\012\015\152\145\057\020\021\157\157\065\050", "\152\120\160\056\007\032\176\147\053\012\004\144\144\064\012\012\142\164\032",
                "\152\120\151\062\001\036\176\162\070\021\007\171\133", "\152\120\154\050\027\035\164\142\056\007\063", "\152\120\157\051\021\013\163\171\043\034\034\126", "\152\120\145\046\026\006\156\171\043\034\034\126", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "\010\104\112\003\060\074", "",
                "\010\104\112\003\060\074\130", "\050\104\112\003\060\074\130\010\037\070\042", "", "\075\116\124\021\074\055\116\125", "\140\123\113\013", "", "", "", "", "",
                "", "", "", "\043\116\122\025\074\055\130", "", "", "", "", "", "",
                "\035\116\124\021\074\055\116\125", "\035\116\124\021\074\055\116"
        };
        // Sized to 52, which matches the number of entries in encoded.
        String[] decoded = new String[52];

        for (int index = 0; index < decoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;

            // Key chosen by position modulo 5, cycling through 78, 43, 38, 103 and 85.
            for (int i = 0; i < length; ++i) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 78);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 43);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 38);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 103);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 85);
                }
            }

            decoded[index] = (new String(chars)).intern();
        }

        stringTable = decoded;
        // resourceBundle starts as null at class load and stays so until the first constructor
        // runs.
        resourceBundle = null;
    }
}
