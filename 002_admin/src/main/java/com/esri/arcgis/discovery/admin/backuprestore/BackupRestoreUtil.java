package com.esri.arcgis.discovery.admin.backuprestore;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BackupRestoreUtil {
  public static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

  /**
   * Import store
   *
   * @param siteMgr           SiteManager object
   * @param incomingConfigStore instance of the incoming store
   * @param liveConfigStore    instance of the current live store
   * @throws Exception on failure
   */
  public static void importCreateServices(SiteManager siteMgr, ConfigStore liveConfigStore , ConfigStore incomingConfigStore, String folderName) throws Exception {
    Args.checkForNull(siteMgr, incomingConfigStore, liveConfigStore);

    Folder folder = incomingConfigStore.getFolder(folderName);
    if (folder == null) return;
        List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();

        {
          List<Callable<Void>> deferredTasks = new ArrayList<Callable<Void>>();

          PermissionManager permissionMgr = siteMgr.getPermissionManager();

          List<FQServiceName> allServices = new ArrayList<FQServiceName>();

          for (Service service : incomingConfigStore.getAllServices(folder.getName())) {
            if (service == null) continue;
            String svcName = service.getName();
            String svcType = service.getType();

            if (!liveConfigStore.existsFolder(folderName)) {
              liveConfigStore.putFolder(folder);
            }

            Map<String, ServiceItemInfo.UploadContent> uploadedContent = new HashMap<String, ServiceItemInfo.UploadContent>();

            // Clean out all the access control entries for this service
            Resource resource = new Resource(folderName, service.getName(), service.getType());
            if (resource != null && permissionMgr != null) {
              permissionMgr.cleanPermission(resource);
            }

            allServices.add(new FQServiceName(folderName, service.getName(), service.getType()));

            // Read the service item info
           ServiceItemInfo serviceItemInfo = incomingConfigStore.getServiceItemInfo(folderName, svcName, svcType);

            String[] uploadedServices = incomingConfigStore.getAllUploadedServiceItemInfoDataPaths(folderName, svcName, svcType);
            for (String uploadedServicename : uploadedServices) {
              // Read the content
              String itemFolder = uploadedServicename.substring(0, uploadedServicename.lastIndexOf(File.separator));
              String itemFileName = uploadedServicename.substring(uploadedServicename.lastIndexOf(File.separator) + 1, uploadedServicename.length());
              ServiceItemInfo.UploadContent content = incomingConfigStore.getServiceItemInfoUploadedContent(folderName, svcName, svcType, itemFolder + File.separator + itemFileName);
              if (content != null)
                uploadedContent.put(uploadedServicename, content);
            }

            {
              if (folderName != null && folderName.equalsIgnoreCase(messageStrings[2])) {
                if ((svcType.equalsIgnoreCase(messageStrings[1])) && (service != null) && (service.getJsonProperties() != null)) {
                  JSONObject svcJSONProperties = service.getJsonProperties();
                  if (svcJSONProperties != null) {
                    // Services with this flag set are created after all the others
                    if ((svcJSONProperties.has(messageStrings[4])) && (svcJSONProperties.getBoolean(messageStrings[0]))) {
                      logger.debug(messageStrings[5] + ServiceNameBuilder.buildClassicFQServiceName(folderName, svcName, svcType) + messageStrings[6]);
                      deferredTasks.add(new ServiceImportTask(siteMgr, folderName, incomingConfigStore.getService(folder.getName(), service.getName(), service.getType()), serviceItemInfo, uploadedContent));
                      continue;
                    }
                  }
                }
              }
            }

            tasks.add(new ServiceImportTask(siteMgr, folderName, incomingConfigStore.getService(folder.getName(), service.getName(), service.getType()), serviceItemInfo, uploadedContent));
          }
          // Create or refresh all the services in the folder
          logger.debug(messageStrings[7]);
          List<Future<Void>> result = CallableUtil.execute(tasks, -1L, null, true, Runtime.getRuntime().availableProcessors());

          result.forEach(task -> {
            try {
              task.get();
            } catch (Exception e) {
              logger.debug(e);
            }
          });

          //Now, deploy ones that are marked for execution later.
          if (deferredTasks.size() > 0) {
            logger.debug(messageStrings[3]);
            List<Future<Void>> deferredResult = CallableUtil.execute(deferredTasks, -1L, null, true, Runtime.getRuntime().availableProcessors());
            deferredResult.forEach(task -> {
              try {
                task.get();
              } catch (Exception e) {
                logger.debug(e);
              }
            });
          }
      }
    }

  /**
   * Deletes the services of the source store that are not in the target store
   *
   * @param svcManager       ServiceManager
   * @param srcConfigStore   the store containing the current services
   * @param tarConfigStore    the store containing the incoming services
   * @throws AdminException on failure while doing this
   */
  public static void importDeleteServices(ServiceManager svcManager, ConfigStore srcConfigStore, ConfigStore tarConfigStore) throws AdminException {
    Args.checkForNull(svcManager, srcConfigStore, tarConfigStore);
    List<FQServiceName> srcFQServiceNames = getAllFQServiceNames(srcConfigStore);
    List<FQServiceName> tarFQServiceNames = getAllFQServiceNames(tarConfigStore);

    //Delete services found in srcFQServiceNames but no longer available in tarFQServiceNames.
    importDeleteServices(svcManager, srcFQServiceNames, tarFQServiceNames);
  }

  /**
   * Deletes the services in 'srcFQServiceNames' that are not in 'tarFQServiceNames'
   *
   * @param svcManager       ServiceManager
   * @param srcFQServiceNames   a list with fully qualified service names
   * @param tarFQServiceNames    a list with fully qualified service names to keep
   * @throws AdminException on failure while doing this
   */
  public static void importDeleteServices(ServiceManager svcManager, List<FQServiceName> srcFQServiceNames, List<FQServiceName> tarFQServiceNames) throws AdminException {
    Args.checkForNull(svcManager, srcFQServiceNames, tarFQServiceNames);

    List<FQServiceName> servicesToBeDeleted = new ArrayList<FQServiceName>();
    for (FQServiceName svc: srcFQServiceNames) {
      servicesToBeDeleted.add(svc);
    }
    // find service in src not in tar - these are to be deleted from src
    try {
      if (servicesToBeDeleted != null && tarFQServiceNames != null) {
        servicesToBeDeleted.removeAll(tarFQServiceNames);
      }

      if (servicesToBeDeleted.size() > 0) {
        //Execute Delete
        svcManager.deleteServicesEx(servicesToBeDeleted, false);
      }
    } catch (AdminException e) {
      throw e;
    }
  }

  /**
   * Compiles a list of  the service names that exist in the specified ConfigStore
   *
   * @param configStore  ConfigStore
   * @return  a list of FQServiceName for all the services in the store
   * @throws AdminException on failure to do this
   */
  public static List<FQServiceName> getAllFQServiceNames(ConfigStore configStore) throws AdminException {
    List<FQServiceName> allfqSvcNames = new ArrayList<FQServiceName>();

    if (configStore != null) {
      Folder[] allFolders = configStore.getAllFolders();

      for (Folder folder : allFolders) {
        //For each folder get the list of services defined in it.
        if (folder != null) {
          for (Service service : configStore.getAllServices(folder.getName())) {
            if (service != null) {
              FQServiceName fqSvcName = new FQServiceName(folder.getName(), service.getName(), service.getType());
              allfqSvcNames.add(fqSvcName);
            }
          }
        }
      }
    }
    return allfqSvcNames;
  }

  private static class ServiceImportTask implements Callable<Void> {
    Service service;
    ServiceItemInfo itemInfo;
    Map<String, ServiceItemInfo.UploadContent> uploadContents;

    SiteManager siteManager;
    String folderName = null;

    public ServiceImportTask(SiteManager siteMgr, String folderName, Service service, ServiceItemInfo itemInfo, Map<String, ServiceItemInfo.UploadContent> uploadContents) throws Exception {
      Args.checkForNull(siteMgr, folderName, service, itemInfo, uploadContents);
      this.siteManager = siteMgr;

      this.folderName = folderName;

      this.service = service;
      this.itemInfo = itemInfo;
      this.uploadContents = uploadContents;
    }

    @Override
    public Void call() throws Exception {
      ServiceManager svcMgr = siteManager.getServiceManager();
      if (svcMgr != null) {
        String svcName = service.getName();
        String svcType = service.getType();
        FQServiceName fqSvcName = new FQServiceName(folderName, service.getName(), service.getType());
        State svcState = null;
        try {
          svcState = service.getConfiguredState();
          service.setConfiguredState(State.STOPPED);
          svcMgr.createService(folderName, service, false);
          for (Map.Entry<String, ServiceItemInfo.UploadContent> entry : uploadContents.entrySet()) {
            String destKey = entry.getKey();
            ServiceItemInfo.UploadContent content = entry.getValue();
            String folders = destKey.substring(0, destKey.lastIndexOf(File.separator));
            String destFileName = destKey.substring(destKey.lastIndexOf(File.separator) + 1, destKey.length());

            svcMgr.uploadServiceItem(folderName, svcName, svcType, folders, destFileName, content.getContentStream());
            //Close the file stream
            content.close();
          }

          svcMgr.updateServiceItemInfo(folderName, svcName, svcType, itemInfo);
          service.setConfiguredState(svcState);
        } catch (Exception e) {
          logger.debug(e);
          // A failed service is logged as a warning so the rest of the import goes on
          logger.log(Level.WARNING, AgsadminLogCode.IMPORT_FAILED_TO_CREATE_SERVICE.params(fqSvcName));
        }
      }
      return null;
    }
  }


  /**
   * Returns formatted execution time
   * @param startTime start time from currentMili
   * @return formatted string
   */
  public static String getExecutionTime(long startTime) {
      long elapsedMillis = System.currentTimeMillis() - startTime;
      long hour = TimeUnit.MILLISECONDS.toHours(elapsedMillis);
      long minute = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis - TimeUnit.HOURS.toMillis(hour));
      long secs = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis - TimeUnit.HOURS.toMillis(hour) - TimeUnit.MINUTES.toMillis(minute));
      return String.format(messageStrings[10], hour, minute, secs);
  }

    public static String getlocalizedDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault()).format(date);
    }

    public static String normalizeDate(Date date) {
        String loclDate = getlocalizedDate(date);
        loclDate = loclDate.replaceAll(messageStrings[9], "");
        loclDate = loclDate.replaceAll(messageStrings[8], "");
        return loclDate;
    }

  private static final String[] messageStrings;
  
  private static final int defaultLimit = 8;

    static {
        String[] stringsToDecode = {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
        };
        String[] constants = new String[stringsToDecode.length];
        for (int index = 0; index < constants.length; index++) {
            char[] encryptedChars = stringsToDecode[index].toCharArray();
            // XOR each character with a repeating five-value key
            for (int i1 = 0; i1 < encryptedChars.length; i1++) {
                encryptedChars[i1] ^= (char) (switch (i1 % 5) {
                    case 0 -> 0x1A;
                    case 1 -> 0x01;
                    case 2 -> 0x2A;
                    case 3 -> 0x17;
                    default -> 0x30;
                });
            }
            constants[index] = new String(encryptedChars).intern();
        }
        messageStrings = constants;
    }
}
