/*
 * Takes one machine through a cluster's whole life in one ordered sequence, with a node agent
 * running: the default cluster from site creation, a new cluster, moving the machine into it
 * asynchronously, stopping, starting, protocol edits, the site workflow lock, and deletion. Each
 * step depends on where the earlier steps left the machine, so the order of the steps matters. The
 * app server's started state is checked after each step that should start or stop it.
 */
package com.esri.arcgis.discovery.admin.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class ClusterManagerTest {

    /**
     * Builds a TCP protocol on the given port, used below to edit a cluster's port.
     */
    private static ClusterProtocol tcp(int port) {
        ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.TCP);
        protocol.setTCPClusterPort(port);
        return protocol;
    }

    @Test
    void clusterCreatedJoinedStartedStoppedEditedAndDeleted() throws Exception {
        // The ArcGIS home folder is deleted first, so the site and its default cluster are created
        // anew. The admin URL property is set before the agent is created.
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            ClusterManager clusters = SiteManager.getInstance().getClusterManager();
            AppServer appServer = AppServer.getInstance();
            String me = IPUtil.getFQLocalHost();
            // the site was created with its default cluster holding this machine, on a port above the machine's
            assertArrayEquals(new String[] { me }, clusters.getCluster("default").getMachines());
            // The default cluster's TCP port must be above every port the machine's configuration
            // uses.
            int defaultPort = clusters.getClusterInfo("default").getProtocol().getTCPClusterPort();
            assertTrue(SiteManager.getInstance().getServerMachineManager().getServerMachineConfig(me).getAllPorts().values()
                    .stream().allMatch(port -> port < defaultPort));

            // A new cluster starts out STARTED and takes the next port after the default's: if the
            // default is on port N, maps is on N+1.
            clusters.createCluster(new Cluster(new ClusterInfo("maps")));
            assertEquals(State.STARTED, clusters.getClusterInfo("maps").getConfiguredState());
            assertEquals(defaultPort + 1, clusters.getClusterInfo("maps").getProtocol().getTCPClusterPort());
            // a machine belongs to one cluster at a time
            assertThrows(AdminException.class, () -> clusters.addServerMachines("maps", new String[] { me }, false));

            // Removing the machine from its only cluster must stop its app server. The
            // asynchronous add returns a job id that is polled every 100 ms, up to 300 times,
            // about 30 seconds.
            clusters.removeServerMachines("default", new String[] { me });
            assertFalse(appServer.isStarted(null, null));
            AsyncJobsManager jobs = SiteManager.getInstance().getAsyncJobsManager();
            String job = clusters.addServerMachinesAsync("maps", new String[] { me });
            for (int i = 0; i < 300 && jobs.getJobStatus(job) != AsyncJobStatus.COMPLETED; i++)
                Thread.sleep(100);
            assertEquals(AsyncJobStatus.COMPLETED, jobs.getJobStatus(job));
            assertEquals("maps", clusters.getClusterForMachine(me).getClusterInfo().getClusterName());
            assertTrue(appServer.isStarted(null, null));

            // Stopping the cluster records STOPPED and stops the app server; starting it brings
            // the server back.
            clusters.stopCluster("maps");
            assertEquals(State.STOPPED, clusters.getClusterInfo("maps").getConfiguredState());
            assertFalse(appServer.isStarted(null, null));
            clusters.startCluster("maps");
            assertTrue(appServer.isStarted(null, null));

            // Moving the cluster to a free port keeps the new port and leaves the app server
            // running.
            clusters.editProtocol("maps", tcp(defaultPort + 100));
            assertEquals(defaultPort + 100, clusters.getClusterInfo("maps").getProtocol().getTCPClusterPort());
            assertTrue(appServer.isStarted(null, null));
            // the port of another cluster is in use
            assertThrows(AdminException.class, () -> clusters.editProtocol("maps", tcp(defaultPort)));
            // a machine added without deploying starts none of its cluster's services
            Service catalog = SiteManager.getInstance().getConfigStore().getService(Folder.ROOT, "Catalog", "CatalogServer");
            catalog.setClusterName("maps");
            SiteManager.getInstance().getConfigStore().putService(Folder.ROOT, catalog);
            clusters.removeServerMachines("maps", new String[] { me });
            clusters.addServerMachinesEx("maps", new String[] { me }, false);
            assertTrue(appServer.isStarted(null, null));
            // isServiceStarted returns a number, and any value below 1 is read here as not
            // started.
            assertTrue(appServer.isServiceStarted(Folder.ROOT, "Catalog", "CatalogServer", "arcgis", "x") < 1);

            // a multicast cluster's new protocol that gives a port and no address gets an address picked, as at creation
            ClusterInfo multicastInfo = new ClusterInfo("multicast");
            multicastInfo.setProtocol(new ClusterProtocol(ClusterProtocolType.UDP_MULTICAST));
            multicastInfo.getProtocol().setUDPMcastAddress("239.0.0.7");
            multicastInfo.getProtocol().setUDPMcastPort(defaultPort + 200);
            clusters.createCluster(new Cluster(multicastInfo));
            ClusterProtocol portOnly = new ClusterProtocol(ClusterProtocolType.UDP_MULTICAST);
            portOnly.setUDPMcastPort(defaultPort + 300);
            clusters.editProtocol("multicast", portOnly);
            assertNotNull(clusters.getClusterInfo("multicast").getProtocol().getUDPMcastAddress());
            clusters.deleteCluster("multicast");

            // the site workflow lock is a file in the store, so one that another machine of the site holds keeps this one out
            File siteLock = new File(PathFinder.getDefaultConfigStoreDir(false), "locks/site");
            siteLock.mkdirs();
            // A write lock on the lock folder, taken directly through the file-system lock
            // manager, stands for another machine's hold. It is released before the second try,
            // which must succeed and is then released so the later steps are not blocked.
            FSLock otherMachine = FSLockManager.writeLock(siteLock.getPath(), 10000);
            ConfigStore store = SiteManager.getInstance().getConfigStore();
            assertThrows(AdminException.class, () -> store.acquireSiteWorkflowLock(100));
            otherMachine.release();
            store.acquireSiteWorkflowLock(100);
            store.releaseSiteWorkflowLock();

            // Deleting the last cluster that holds the machine must also stop its app server.
            clusters.deleteCluster("maps");
            assertNull(clusters.getCluster("maps"));
            assertNull(clusters.getClusterForMachine(me));
            assertFalse(appServer.isStarted(null, null));
        } finally {
            // The agent is stopped even when an assertion fails, so it does not outlive the test.
            agent.stop();
        }
    }
}
