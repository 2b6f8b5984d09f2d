/*
 * Checks that clearing the SOAP cache sends a reinitialize request to every machine in the site,
 * with a token for the remote one, while the local variant reaches only this machine. Two
 * MachineAdminEndpoint instances record the requests they receive: one is this agent's admin URL,
 * and the other belongs to machine GIS2, which the test adds to the config store. Counts on the
 * local endpoint are compared with a baseline rather than with fixed numbers.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.stubs.MachineAdminEndpoint;

class SoapConfigManagerTest {

    private static final String SOAP_REINITIALIZE = "/arcgis/services/soap/reinitialize";

    private static List<MachineAdminEndpoint.Request> soapRequests(MachineAdminEndpoint machine) {
        // Keeps only the requests to the reinitialize path, so other admin calls from the agent do
        // not change the counts.
        return machine.getRequests().stream().filter(r -> r.path.equals(SOAP_REINITIALIZE)).toList();
    }

    @Test
    void soapCacheClearReachesEachMachineOfTheSite() throws Exception {
        // An empty home directory makes the agent create a new site instead of opening one that an
        // earlier test left behind.
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        MachineAdminEndpoint local = new MachineAdminEndpoint(0);
        MachineAdminEndpoint other = new MachineAdminEndpoint(0);
        // Set before the agent starts, so this machine's admin URL is the local recording
        // endpoint.
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, local.getAdminURL());
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            SiteManager.getInstance().getConfigStore().putServerMachine(
                    new ServerMachine("GIS2", other.getAdminURL(), new ServerMachineConfig("GIS2")));
            // creating the site's default cluster cleared the cache of this machine already
            int before = soapRequests(local).size();

            SoapConfigManager.clearSoapCache();
            assertEquals(before + 1, soapRequests(local).size());
            assertEquals(1, soapRequests(other).size());
            // The remote request must carry a non-empty token parameter.
            assertFalse(soapRequests(other).get(0).params.get("token").isEmpty());

            SoapConfigManager.clearSoapCacheLocal();
            assertEquals(before + 2, soapRequests(local).size());
            // The other machine still has only one request, so the local variant did not reach it.
            assertEquals(1, soapRequests(other).size());
        } finally {
            agent.stop();
            local.stop();
            other.stop();
        }
    }
}
