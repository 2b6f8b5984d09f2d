/*
 * Resolves a service by folder, name and type. It first checks a static cache keyed by the fully
 * qualified service name and otherwise asks the site's service manager.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.Map;

public class ServiceConfigurationWrapper
{
  /**
   * Shared by all callers and written only by addService. It is a plain HashMap with no
   * synchronization.
   */
  static Map<String, Service> serviceCache = new HashMap();
  
  public ServiceConfigurationWrapper() {}
  
  public static Service getService(String folderName, String serviceName, String serviceType) throws AdminException
  {
    String fqName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
    // containsKey is checked instead of a null result, so a null stored through addService is
    // returned as null and does not fall through to the manager.
    if (serviceCache.containsKey(fqName))
      return serviceCache.get(fqName);
    // A service found this way is not cached, so each miss asks the manager again.
    return SiteManager.getInstance().getServiceManager().getService(folderName, serviceName, serviceType);
  }
  
  public static void addService(String folderName, String serviceName, String serviceType, Service service)
  {
    String fqName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
    // Replaces any earlier entry with the same fully qualified name.
    serviceCache.put(fqName, service);
  }
}
