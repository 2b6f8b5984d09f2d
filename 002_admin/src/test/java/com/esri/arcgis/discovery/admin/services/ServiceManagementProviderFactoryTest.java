/*
 * Initializes the singleton ServiceManagementProviderFactory with the site manager and checks
 * which provider comes back for each service or provider name. It expects none for a MapServer
 * whose provider is ArcObjects or null, and the SDS singleton for an SDS service. It also expects
 * one shared ADS provider, a GeoEnrichment manager, and a workspace provider picked by type alone.
 * A new StoreService must come back on every call for DMaps.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.ads.ServiceProviderImpl;
import com.esri.arcgis.discovery.admin.services.ge.GeoEnrichmentServiceManager;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider;
import com.esri.insights.WorkspaceServiceProvider;

class ServiceManagementProviderFactoryTest {

    @Test
    void factoryHandsOutTheProviderOfTheServiceTypeOrProvider() throws Exception {
        ServiceManagementProviderFactory factory = ServiceManagementProviderFactory.getInstance();
        factory.initialize(null, SiteManager.getInstance());

        // The Opt lookup returns null rather than failing when no provider applies.
        assertNull(factory.getServiceManagementProviderOpt(new Service("Roads", "MapServer", "ArcObjects")));
        assertNull(factory.getServiceManagementProviderOpt(new Service("Roads", "MapServer", null)));
        assertSame(SDSServiceProvider.getInstance(), factory.getServiceManagementProviderOpt(new Service("Tracks", "MapServer", "SDS")));
        ServiceManagementProvider ads = factory.getServiceManagementProviderOpt(new Service("Roads", "FeatureServer", "ADS"));
        assertTrue(ads instanceof ServiceProviderImpl);
        // Looking up ADS by name returns the very instance chosen for the ADS service, so that
        // provider is shared.
        assertSame(ads, factory.getServiceManagementProvider("ADS"));
        assertTrue(factory.getServiceManagementProvider("GeoEnrichment") instanceof GeoEnrichmentServiceManager);
        // The service names no provider here, so the WorkspaceServer type alone selects the
        // provider.
        assertTrue(factory.getServiceManagementProviderOpt(new Service("Work", "WorkspaceServer", null)) instanceof WorkspaceServiceProvider);
        ServiceManagementProvider other = factory.getServiceManagementProvider("DMaps");
        assertTrue(other instanceof StoreService);
        // Two lookups of DMaps give distinct objects, unlike the ADS provider, so this provider is
        // built fresh on each call.
        assertNotSame(other, factory.getServiceManagementProvider("DMaps"));
    }
}
