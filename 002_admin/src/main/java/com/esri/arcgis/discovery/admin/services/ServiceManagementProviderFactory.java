/*
 * Returns the ServiceManagementProvider that administers a service, chosen by the service type or
 * its provider name. A holder class keeps a single factory instance. initialize must run first,
 * because every provider is created with the stored ConfigStore and the SiteManager's dataspace
 * manager. The four named providers are cached in static fields after first use, so later
 * initialize calls do not reach them. Any unmatched name gets a new StoreService on each call.
 * reset drops the cached SDS provider so that the next request fetches and initializes it again.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.ads.ServiceProviderImpl;
import com.esri.arcgis.discovery.admin.services.ge.GeoEnrichmentServiceManager;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.insights.WorkspaceServiceProvider;

public class ServiceManagementProviderFactory
{
  /**
   * This nested class is loaded only on the first getInstance call, and JVM class initialization
   * creates INSTANCE exactly once.
   */
  private static class InstanceHolder
  {
    private static final ServiceManagementProviderFactory INSTANCE = new ServiceManagementProviderFactory();
  }
  
  public static ServiceManagementProviderFactory getInstance()
  {
    return InstanceHolder.INSTANCE;
  }
  
  private ServiceManagementProviderFactory() {}
  
  private static final String[] providerNames;
  private ConfigStore configStore;
  private SiteManager siteManager;
  /**
   * The first request for a name stores its provider here, and every later caller shares it.
   */
  private static ServiceManagementProvider sdsProvider = null;
  private static ServiceManagementProvider workspaceProvider = null;
  private static ServiceManagementProvider adsProvider = null;
  private static ServiceManagementProvider geoEnrichmentProvider = null;
  
  static
  {
    // Indexes 0 to 2 are provider names matched in getServiceManagementProvider. Index 3 is
    // compared with the service type, and index 4 marks a provider that gets no management
    // provider.
    String[] encoded = { "\073\050\063\127\001\016\044\077\172\002\031\043\050", "\057\011\017", "\075\011\017", "\053\042\056\171\034\014\054\077\167\074\031\077\052\167\035", "\075\077\077\135\015\026\050\077\146\034" };
    providerNames = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      providerNames[i] = decode(encoded[i]);
    }
  }
  
  // Restores an obfuscated string by XOR-ing each character with a position-dependent mask.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 124;
          break;
        case 1:
          mask = 77;
          break;
        case 2:
          mask = 92;
          break;
        case 3:
          mask = 18;
          break;
        default:
          mask = 111;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  public void initialize(ConfigStore store, SiteManager siteManager)
  {
    configStore = store;
    // Every provider creation reads both fields. If siteManager is still null, the lookup throws
    // NullPointerException.
    this.siteManager = siteManager;
  }
  
  public ServiceManagementProvider getServiceManagementProviderOpt(Service service)
    throws AdminException
  {
    // The type check runs first, so a matching service gets the workspace provider whatever its
    // provider string says.
    if (service.getType().equals(providerNames[3]))
    {
      if (workspaceProvider == null)
      {
        workspaceProvider = new WorkspaceServiceProvider();
        workspaceProvider.initialize(configStore, siteManager.getDataspaceManager());
      }
      return workspaceProvider;
    }
    String provider = service.getProvider();
    // This returns null for a null or empty name, or one equal to entry 4 ignoring case, so
    // callers must handle a missing provider. The later name matches are case-sensitive.
    if ((provider == null) || (provider.isEmpty()) || (provider.equalsIgnoreCase(providerNames[4]))) {
      return null;
    }
    return getServiceManagementProvider(provider);
  }
  
  public ServiceManagementProvider getServiceManagementProvider(String provider)
    throws AdminException
  {
    ServiceManagementProvider result = null;
    if (provider.equals(providerNames[1]))
    {
      if (sdsProvider == null)
      {
        sdsProvider = SDSServiceProvider.getInstance();
        sdsProvider.initialize(configStore, siteManager.getDataspaceManager());
      }
      result = sdsProvider;
    }
    else if (provider.equals(providerNames[2]))
    {
      if (adsProvider == null)
      {
        adsProvider = new ServiceProviderImpl();
        adsProvider.initialize(configStore, siteManager.getDataspaceManager());
      }
      result = adsProvider;
    }
    else if (provider.equals(providerNames[0]))
    {
      if (geoEnrichmentProvider == null)
      {
        geoEnrichmentProvider = new GeoEnrichmentServiceManager();
        geoEnrichmentProvider.initialize(configStore, siteManager.getDataspaceManager());
      }
      result = geoEnrichmentProvider;
    }
    else
    {
      // This result is not cached, so each call builds and initializes a new StoreService.
      result = new StoreService();
      result.initialize(configStore, siteManager.getDataspaceManager());
    }
    return result;
  }
  
  public void reset()
  {
    // The other cached providers are kept.
    sdsProvider = null;
  }
}
