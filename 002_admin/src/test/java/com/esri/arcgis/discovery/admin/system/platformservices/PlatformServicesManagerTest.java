/*
 * Starts one node agent for the whole class and drives the platform services manager through
 * ZooKeeper and Spark services that each test first registers in the site's config store. Each
 * test then checks the configured state, the local state, the health report and what the service
 * leaves on disk or in the ensemble. The agent and manager are shared static state, set once in
 * startSite and stopped in stopSite, so every test registers its own service id. The invoke and
 * field helpers reach private members of the ZooKeeper connections listener by reflection, which
 * lets tests shorten its retry policy and run its refresh and sync steps directly. The await
 * helper polls, because a process reaches a state some time after it is asked to.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.WatcherType;
import org.apache.zookeeper.ZooDefs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.stubs.spark.SparkStandIn;

/** The platform services of the started site, ZooKeeper a real server and Spark its stand-in. */
class PlatformServicesManagerTest {

    /**
     * Used both as the certificate manager's keystore password and as this JVM's trust store
     * password, because the trust store set below is the same keystore file.
     */
    private static final String KEYSTORE_PASSWORD = "keystore";
    private static NodeAgent agent;
    /**
     * The singleton is fetched only after the agent has started, and all tests share it.
     */
    private static PlatformServicesManager manager;

    @BeforeAll
    static void startSite() throws Exception {
        // Deleting the home directory first keeps configuration from earlier runs out of this
        // site.
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        // the machine's keystore, whose certificate the Spark web UI serves and this JVM trusts
        CertificateManager.putKeystorePassword(KEYSTORE_PASSWORD);
        // This must run before the trust store properties below point at its keystore file path.
        SSLManager.validateKeyStore(new ServerMachine(IPUtil.getFQLocalHost(), null));
        System.setProperty("javax.net.ssl.trustStore", CertificateManager.KEYSTORE_FILE_PATH);
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The scripts must be installed under the runtime directory's spark/bin before the agent
        // starts; the Spark test later rewrites spark-launcher.sh there.
        SparkStandIn.install(Paths.get(PathFinder.getRuntimeDir(true), "spark", "bin").toFile());
        // The admin URL on port 1 of the loopback address is the one the agent records for this
        // machine.
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        agent = new NodeAgent();
        agent.start();
        manager = PlatformServicesManager.getInstance();
    }

    @AfterAll
    static void stopSite() throws Exception {
        agent.stop();
    }

    /**
     * Binding port 0 makes the operating system pick an unused port, which is released again when
     * the socket closes at the end of the try block.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls up to 120 times at 500 ms, so about a minute, and stops early once the condition
     * holds. The final assertion calls the condition once more, so an exception thrown by it
     * propagates instead of being swallowed.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 120 && !condition.call(); i++)
            Thread.sleep(500);
        assertTrue(condition.call());
    }

    private static void register(JSONObject config) throws Exception {
        // Builds the service from its JSON through the factory and stores it in the config store,
        // where startService and the other calls below then find it by id.
        SiteManager.getInstance().getConfigStore().putPlatformService(PlatformServiceFactory.getInstance().create(config));
    }

    /** Calls the target's private method of that name. */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Matches on the name alone and takes the first declared method with that name, whatever
        // its parameters. getDeclaredMethods also sees only the target's own class, not its
        // superclasses.
        for (Method method : target.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // An exception thrown by the called method arrives wrapped in an
                // InvocationTargetException, which the second test expects.
                return method.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        // Like invoke, this sees only fields declared in the target's own class; setAccessible
        // makes a private field readable and writable.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    void zooKeeperStartsAsAServerThatCuratorReachesAndStops() throws Exception {
        // The client port is kept because Curator and a second listener connect to it below; the
        // peer and election ports only need to be free.
        int clientPort = freePort();
        register(new JSONObject().put("id", "zk").put("provider", "ZooKeeper").put("properties", new JSONObject()
                .put("clientConnectionPort", clientPort).put("peerConnectionPort", freePort())
                .put("leaderElectionPort", freePort()).put("connectString", "")));

        // The configured state is asserted at once, while the local status is polled next, because
        // the server process may still be coming up.
        assertEquals(State.STARTED, manager.startService("zk").getConfiguredState());
        await(() -> manager.getServiceStatusByIdLocal("zk") == State.STARTED);
        assertEquals(State.STARTED, manager.getServiceStatusById("zk").getConfiguredState());
        // The health report is keyed by machine name, so this machine's fully qualified name must
        // be among its keys.
        assertTrue(manager.getServiceHealth("zk").has(IPUtil.getFQLocalHost()));
        // RetryOneTime(500) retries a failed operation once after 500 ms; await keeps calling
        // checkExists until the node exists.
        try (CuratorFramework client = CuratorFrameworkFactory.newClient("127.0.0.1:" + clientPort, new RetryOneTime(500))) {
            client.start();
            // the connections listener publishes the service's state in the ensemble
            await(() -> client.checkExists().forPath("/arcgis/platformservices/state") != null);
        }
        // and watches the ensemble's configuration from the start (before it publishes the state): its watch there can be removed
        ((CuratorFramework) field(ZooKeeper.connectionsListener, "zkClient").get(ZooKeeper.connectionsListener)).getZookeeperClient().getZooKeeper().removeWatches(
                ZooDefs.CONFIG_NODE, (Watcher) field(ZooKeeper.connectionsListener, "watcher").get(ZooKeeper.connectionsListener), WatcherType.Data, true);

        // a machine of the site whose name has capitals keeps its connection while it is not in the ensemble
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        // The name is upper case so that the lower-case key check below shows the listener
        // normalizes it.
        store.putServerMachine(new ServerMachine("ZZZ.INVALID", "http://ZZZ.INVALID:6080/arcgis/admin"));
        // This listener is separate from ZooKeeper.connectionsListener, so its maps can be
        // inspected without touching the running service's listener.
        ZooKeeperConnectionsListener listener = new ZooKeeperConnectionsListener(new ZooKeeperConfig(null, null, null, clientPort, null));
        // A single retry after 500 ms keeps the connection attempt to this host short.
        field(listener, "retryPolicy").set(listener, new RetryNTimes(1, 500));
        // The connection entry is made first, so refreshMachines has to decide whether to keep it.
        invoke(listener, "ensureConnection", "ZZZ.INVALID", clientPort);
        invoke(listener, "refreshMachines");
        // The map is keyed in lower case: "ZZZ.INVALID" is stored as "zzz.invalid".
        assertTrue(((Map<?, ?>) field(listener, "machines").get(listener)).containsKey("zzz.invalid"));
        listener.stopMonitoring();
        // Stopping the listener and deleting the machine keep later steps and tests from seeing
        // it.
        store.deleteServerMachine("ZZZ.INVALID");

        // a reset stops the server, removes its local configuration and starts it again
        File marker = ZooKeeper.baseDir.resolve("marker").toFile();
        // A file that only the test creates, so its absence after the reset proves the base
        // directory was cleared.
        FileUtils.touch(marker);
        manager.resetService("zk");
        assertFalse(marker.exists());
        assertEquals(State.STARTED, manager.getServiceStatusById("zk").getConfiguredState());
        // The configured state reads STARTED straight after the reset while the process restarts,
        // hence the poll.
        await(() -> manager.getServiceStatusByIdLocal("zk") == State.STARTED);

        assertEquals(State.STOPPED, manager.stopService("zk").getConfiguredState());
        // The local state is asserted without polling, so this relies on stopService returning
        // once the server is down.
        assertEquals(State.STOPPED, manager.getServiceStatusByIdLocal("zk"));
    }

    @Test
    void zooKeeperConnectionsListenerGivesUpOnAnAbsentServerAndClosesTheClientOfAnUnreachablePeer() throws Exception {
        // Nothing listens on this port, so every connection to it fails.
        int port = freePort();
        ZooKeeperConnectionsListener listener = new ZooKeeperConnectionsListener(new ZooKeeperConfig(null, null, null, port, null));
        // no server answers on this machine: refreshing the machines fails instead of waiting for ever
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(InvocationTargetException.class, () -> invoke(listener, "refreshMachines")));

        // a machine of the site with an ID in the ensemble that does not answer is dropped, its client closed
        field(listener, "retryPolicy").set(listener, new RetryNTimes(1, 500));
        // ensureConnection returns the connection object, whose private fields are set next.
        Object connection = invoke(listener, "ensureConnection", IPUtil.getFQLocalHost(), port);
        field(connection, "machineId").set(connection, "1");
        try {
            // Only the client's state afterwards matters, so a failure here is tolerated.
            invoke(listener, "syncMachines");
        } catch (InvocationTargetException e) {
            // nor can it read the ensemble's configuration then
        }
        // The STOPPED state means the Curator client was closed.
        assertEquals(CuratorFrameworkState.STOPPED, ((CuratorFramework) field(connection, "client").get(connection)).getState());
    }

    @Test
    void startServiceFailsWhenTheServiceCannotStartOnThisMachine() throws Exception {
        // A client port given as the text "none" instead of a number.
        register(new JSONObject().put("id", "zk-no-port").put("provider", "ZooKeeper").put("properties", new JSONObject()
                .put("clientConnectionPort", "none")));

        // The failed start surfaces as an AdminException, and the configured state below stays
        // STOPPED.
        assertThrows(AdminException.class, () -> manager.startService("zk-no-port"));
        assertEquals(State.STOPPED, manager.getServiceStatusById("zk-no-port").getConfiguredState());
    }

    @Test
    void sparkStartsItsMasterAndWorkerAnswersItsHealthAndStops() throws Exception {
        register(new JSONObject().put("id", "spark").put("provider", "Spark").put("properties", new JSONObject()
                .put("ssl", true).put("clusterUrl", "").put("secretKey", new AESCryptographer().encryptWithPrefix("secret"))));

        // a launcher slower than the starter once waited for still starts both, and start says so
        File launcher = Paths.get(PathFinder.getRuntimeDir(true), "spark", "bin", "spark-launcher.sh").toFile();
        // Putting "sleep 3; " before each nohup in the launcher delays every process it launches
        // by three seconds.
        FileUtils.writeStringToFile(launcher, FileUtils.readFileToString(launcher, "UTF-8").replace("nohup", "sleep 3; nohup"), "UTF-8");
        assertEquals(State.STARTED, manager.startServiceLocal("spark"));
        // The site-wide start on a service already started locally must leave the local state
        // STARTED.
        manager.startService("spark");
        assertEquals(State.STARTED, manager.getServiceStatusByIdLocal("spark"));
        // The health report may have no workers array yet, or an empty one, so both cases keep the
        // poll going until there is exactly one worker.
        await(() -> manager.getServiceHealthLocal("spark").optJSONArray("workers") != null
                && manager.getServiceHealthLocal("spark").getJSONArray("workers").length() == 1);
        JSONArray workers = manager.getServiceHealthLocal("spark").getJSONArray("workers");
        assertFalse(workers.getJSONObject(0).has("webuiaddress"));
        // the master's configuration holds the secret key of its authentication
        assertTrue(FileUtils.readFileToString(new File(Spark.environment.get("SPARK_CONF_DIR"), "spark-defaults.conf"), "UTF-8")
                .contains("spark.authenticate.secret secret\n"));

        manager.stopService("spark");
        // The stopped state is read at once, without polling.
        assertEquals(State.STOPPED, manager.getServiceStatusByIdLocal("spark"));
    }
}
