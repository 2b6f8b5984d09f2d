/*
 * Tracks the other machines of a ZooKeeper ensemble from this machine and keeps ensemble
 * membership in line with the site's registered server machines. startMonitoring opens a
 * long-lived Curator client per peer, stored in the machines map under its lower-cased name. It
 * then watches the ensemble configuration, caches a status node whose STOPPED or STOPPING value
 * ends monitoring, and starts a thread that runs syncMachines once a minute. Configuration events
 * and lost peer connections lead to probing peers with short-lived clients and removing
 * unreachable or unregistered members from the quorum under an inter-process lock. stopMonitoring
 * sets the stopped flag, which makes later work return early or throw, and closes every client.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

public class ZooKeeperConnectionsListener {
    public static boolean flag;
    private static Logger log;
    /**
     * Factory for every client this class opens, both the long-lived peer clients and the
     * short-lived probe and query clients.
     */
    private CuratorClientFactory clientFactory = ZooKeeper.cfcFactory;
    private Thread monitorThread;
    private final ZooKeeperConfig config;
    /**
     * Assigned by startMonitoring before any peer client is created, and shared by all clients
     * that ensureConnection opens.
     */
    private RetryNTimes retryPolicy;
    /**
     * Peer connections keyed by lower-cased machine name, so lookups ignore case. Access is
     * guarded by synchronizing on the map itself. Entries are added only for machines other than
     * this one.
     */
    private final Map<String, MachineConnection> machines = new HashMap<>();
    /**
     * The client passed to startMonitoring; rewatchConfig registers the configuration watch
     * through it.
     */
    private CuratorFramework zkClient;
    /**
     * Cleared by startMonitoring and set by stopMonitoring. The monitor loop, the listeners and
     * ensureNotStopped all check it.
     */
    private boolean stopped = false;
    private NodeCache nodeCache;
    /**
     * One watcher instance is re-registered after each event, because a ZooKeeper watch fires only
     * once.
     */
    private ConnectionWatcher watcher = new ConnectionWatcher();
    /**
     * Log texts and node paths, looked up by fixed index and built once in the static initializer
     * below.
     */
    private static final String[] messages;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "\063\140\070\074\046\165\162\145\057\055\175\165\054\060\063\161\162\057\055\067\165\142\057\054\156\157\165\053\053\044", "\063\140\070\074\046\165\162\145\057\055\175\165\054\060\063\161\162\057\055\067\165\142\057\054\156\157\165\053\053\044", "",
                "\063\140\070\074\046\165\162\145\057\055\175\165\054\060\063\161\162\057\055\067\165\142\057\054\156\157\165\053\053\044", "\063\140\070\074\046\165\162\145\057\055\175\165\054\060\063\161\162\057\055\067\165\142\057\054\156\157\165\053\053\044", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        int[] key = {28, 1, 74, 95, 65};
        String[] decoded = new String[encoded.length];
        // Each entry is decoded on its own, so an index refers to the same position in the encoded
        // array.
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i], key);
        }
        messages = decoded;
        // The logger is created after the table, from the default log home, etc and stats
        // directories.
        log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
    }

    // Reverses the XOR encoding of the string tables, cycling through a five-element key.
    private static String decode(String encoded, int[] key) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The key index wraps with i % 5, so the sixth character uses key[0] again; applying
            // the same XOR twice gives back the input.
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    public ZooKeeperConnectionsListener(ZooKeeperConfig config) {
        this.config = config;
    }

    /**
     * Synchronized on this, the same lock as reconnect and syncMachines. Does nothing when only
     * one machine is configured. If the machine names cannot be read, the count falls back to 2,
     * so recovery still runs.
     */
    private synchronized void markAllDisconnected() {
        int machineCount;
        try {
            machineCount = this.config.getMachineNames().length;
        } catch (Throwable th) {
            log.debug(th);
            machineCount = 2;
        }
        if (machineCount > 1) {
            log.debug(messages[1]);
            MachineConnection[] connections;
            synchronized (this.machines) {
                // The values are copied under the map lock, and the flags are cleared outside it.
                connections = this.machines.values().toArray(new MachineConnection[this.machines.size()]);
            }
            for (MachineConnection connection : connections) {
                if (connection.connected) {
                    connection.connected = false;
                }
            }
            this.config.recoverEnsemble();
        }
    }

    /**
     * Removes a member from the dynamic ensemble configuration through a short-lived client to the
     * local server, using the password from the config. The InterProcessMutex on a fixed lock path
     * makes machines take turns rewriting the configuration. If the lock is not obtained within 10
     * seconds, the method returns without changes. Any failure, including a failed connection, is
     * logged and leads to markAllDisconnected.
     */
    private void removeFromQuorum(String machineId) {
        ensureNotStopped();
        try (CuratorFramework newClient = this.clientFactory.newClient(localConnectString(), 1000, 1000,
                new RetryOneTime(1000), this.config.getPassword())) {
            newClient.start();
            // blockUntilConnected reports a timeout through its return value rather than throwing;
            // a later call then fails and reaches the outer catch.
            newClient.blockUntilConnected(1, TimeUnit.SECONDS);
            InterProcessMutex interProcessMutex = null;
            try {
                interProcessMutex = new InterProcessMutex(newClient, messages[8]);
                if (!interProcessMutex.acquire(10L, TimeUnit.SECONDS)) {
                    return;
                }
                log.debug(messages[4] + machineId + messages[7]);
                String ensembleConfig = new String(newClient.getConfig().forEnsemble());
                log.debug(messages[5] + ensembleConfig);
                // Removal is attempted only when the configuration text contains the fixed prefix
                // immediately followed by the id.
                if (ensembleConfig.contains(messages[2] + machineId)) {
                    log.debug(machineId + messages[10]);
                    String newConfig = ZooKeeper.removeIdFromConfig(newClient, this.config.getPassword(), machineId);
                    log.debug(messages[3] + newConfig);
                } else {
                    log.debug(machineId + messages[9]);
                }
            } finally {
                // The lock is released only if it is held, because acquire may have timed out or
                // thrown.
                if (interProcessMutex != null && interProcessMutex.isAcquiredInThisProcess()) {
                    try {
                        interProcessMutex.release();
                    } catch (Exception e) {
                        log.debug(e);
                    }
                }
            }
        } catch (Throwable th) {
            log.debug(th);
            log.debug(messages[6] + machineId + messages[11]);
            markAllDisconnected();
        }
    }

    private boolean isReachable(MachineConnection connection) {
        return !isUnreachable(connection);
    }

    // Returns true when a short-lived client cannot connect to the machine and query it.
    private boolean isUnreachable(MachineConnection connection) {
        ensureNotStopped();
        String connectString = connection.machineName + "" + this.config.getClientPort();
        try (CuratorFramework newClient = this.clientFactory.newClient(connectString, 1000, 500, new RetryNTimes(1, 500), null)) {
            newClient.start();
            try {
                newClient.blockUntilConnected(1, TimeUnit.SECONDS);
                newClient.checkExists().forPath(messages[15]);
                return false;
            } catch (Throwable th) {
                return true;
            }
        }
    }

    /**
     * Called from ConnectionListener on a LOST event. Because it shares the lock with
     * syncMachines, a probe never overlaps a periodic sync. An unreachable peer is flagged
     * disconnected and its id is removed from the quorum; a reachable one is flagged connected.
     */
    private synchronized void reconnect(MachineConnection connection) {
        if (isUnreachable(connection)) {
            connection.connected = false;
            log.debug(connection.machineName + messages[16]);
            removeFromQuorum(connection.machineId);
        } else {
            connection.connected = true;
        }
    }

    private void logConnections() {
        // Builds a single log line: a header, each connection followed by a separator, then a
        // trailer. Every caller holds the machines lock while this walks the map.
        StringBuilder sb = new StringBuilder();
        sb.append(messages[14]);
        for (MachineConnection connection : this.machines.values()) {
            sb.append(connection.toString());
            sb.append(messages[13]);
        }
        sb.append(messages[12]);
        log.debug(sb.toString());
    }

    private void registerConnection(MachineConnection connection) {
        synchronized (this.machines) {
            log.debug(messages[42] + connection);
            // A later registration under the same name, in any case, replaces the earlier entry.
            this.machines.put(connection.machineName.toLowerCase(), connection);
            if (log.getLevel() == Level.DEBUG) {
                logConnections();
            }
        }
    }

    /**
     * Returns null when no connection is stored under the lower-cased name.
     */
    private MachineConnection findConnection(String machineName) {
        log.debug(messages[41] + machineName);
        MachineConnection connection;
        synchronized (this.machines) {
            if (log.getLevel() == Level.DEBUG) {
                logConnections();
            }
            connection = this.machines.get(machineName.toLowerCase());
        }
        return connection;
    }

    /**
     * Returns the stored connection, or opens a client with a 30 s session timeout, a 15 s
     * connection timeout, the shared retry policy and no password. The machine id is not set here:
     * callers assign it, or ConnectionListener fills it in on connect. Throws once monitoring has
     * stopped.
     */
    private MachineConnection ensureConnection(String machineName, int port) {
        ensureNotStopped();
        MachineConnection connection = findConnection(machineName);
        if (connection == null) {
            log.debug(messages[34] + machineName);
            String connectString = machineName + "" + port;
            CuratorFramework newClient = this.clientFactory.newClient(connectString, 30000, 15000, this.retryPolicy, null);
            newClient.start();
            // The listener is attached before the connection is registered. Events arriving before
            // registration find no map entry and are ignored.
            newClient.getConnectionStateListenable().addListener(new ConnectionListener(machineName));
            connection = new MachineConnection(machineName, newClient);
            registerConnection(connection);
        }
        return connection;
    }

    private void connectOthers() throws Exception {
        String myMachineName = this.config.getMyMachineName();
        int port = this.config.getClientPort();
        // The name comparison here is exact, unlike the case-insensitive checks elsewhere. A
        // failure for one machine is logged, and the remaining machines are still tried.
        for (String machineName : this.config.getMachineNames()) {
            if (machineName.equals(myMachineName)) {
                continue;
            }
            try {
                ensureConnection(machineName, port);
            } catch (Exception e) {
                log.debug(e);
            }
        }
    }

    /**
     * Repeated calls return at once. Setting stopped first makes the listeners return early and
     * ensureNotStopped throw for the rest of the shutdown.
     */
    public synchronized void stopMonitoring() {
        if (this.stopped) {
            return;
        }
        log.debug(messages[38]);
        this.stopped = true;
        if (this.monitorThread != null) {
            // The monitor loop sleeps uninterruptibly, so it ends after its current sleep, once it
            // sees stopped.
            this.monitorThread.interrupt();
            this.monitorThread = null;
        }
        if (this.nodeCache != null) {
            IOUtils.closeQuietly(this.nodeCache);
            this.nodeCache = null;
            log.debug(messages[40]);
        }
        // The map is copied and cleared before the clients are closed, so ConnectionListener
        // lookups for them come back empty.
        MachineConnection[] connections = this.machines.values().toArray(new MachineConnection[this.machines.size()]);
        this.machines.clear();
        log.debug(messages[36]);
        if (connections != null) {
            for (MachineConnection connection : connections) {
                log.debug(messages[35] + connection.toString());
                closeConnection(connection);
            }
            log.debug(messages[39]);
        }
        log.debug(messages[37]);
        try {
            // A failure while releasing config resources is logged, so stopping still completes.
            this.config.releaseResources();
        } catch (Throwable th) {
            log.debug(th);
        }
    }

    /**
     * Only closes the client; callers remove the entry from the map themselves.
     */
    private void closeConnection(MachineConnection connection) {
        log.debug(messages[45] + connection);
        IOUtils.closeQuietly(connection.client);
    }

    private String localConnectString() {
        // For example, a host "a.example" with client port 2181 gives "a.example:2181".
        return IPUtil.getFQLocalHost() + ":" + getZkConfig().getClientPort();
    }

    /**
     * Under the machines lock, reads the ensemble configuration from the local server and
     * reconciles the map with it. A member already in the map gets its id updated. A new member
     * other than this machine gets a connection. A stored connection whose name is neither an
     * ensemble member nor a registered server machine is closed and dropped. For example, with map
     * {a, b}, ensemble {a, me} and registered {a}, only b is removed.
     */
    private void refreshMachines() throws Exception {
        synchronized (this.machines) {
            if (log.getLevel() == Level.DEBUG) {
                log.debug(messages[44]);
                logConnections();
            }
            String ensembleConfig;
            try (CuratorFramework newClient = this.clientFactory.newClient(localConnectString(), 30000, 1000,
                    new RetryNTimes(3, 1000), null)) {
                newClient.start();
                newClient.blockUntilConnected(1, TimeUnit.SECONDS);
                // A failure to connect or to read the configuration propagates, so
                // refreshWithRetry can try again.
                ensembleConfig = new String(newClient.getZookeeperClient().getZooKeeper().getConfig(new BasicWatcher(), new Stat()));
            }
            List<ZooKeeperMachineInfo> infos = this.config.parseMachineInfos(ensembleConfig);
            Set<String> ensembleNames = new TreeSet<>();
            for (ZooKeeperMachineInfo info : infos) {
                ensembleNames.add(info.getMachineName().toLowerCase());
                MachineConnection connection = findConnection(info.getMachineName());
                if (connection != null) {
                    connection.machineId = info.getMachineID();
                } else if (!info.getMachineName().equalsIgnoreCase(this.config.getMyMachineName())) {
                    ensureConnection(info.getMachineName(), this.config.getClientPort()).machineId = info.getMachineID();
                }
            }
            // The key set is copied so that entries can be removed while iterating, without a
            // ConcurrentModificationException. The keys are already lower-cased, matching both
            // comparison sets.
            Set<String> knownNames = new TreeSet<>(this.machines.keySet());
            Set<String> registeredNames = loadMachineNames();
            for (String knownName : knownNames) {
                if (!ensembleNames.contains(knownName.toLowerCase()) && !registeredNames.contains(knownName)) {
                    closeConnection(this.machines.remove(knownName));
                }
            }
            if (log.getLevel() == Level.DEBUG) {
                log.debug(messages[43]);
                logConnections();
            }
        }
    }

    /**
     * Returns the lower-cased names of all registered server machines, or an empty set when the
     * manager returns null.
     */
    private Set<String> loadMachineNames() throws AdminException {
        ServerMachine[] allServerMachines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
        Set<String> names = new TreeSet<>();
        if (allServerMachines != null) {
            for (ServerMachine serverMachine : allServerMachines) {
                names.add(serverMachine.getMachineName().toLowerCase());
            }
        }
        return names;
    }

    private void refreshWithRetry() {
        // Up to five attempts run back to back with no pause, stopping at the first success. After
        // five failures, only the messages have been logged.
        for (int i = 0; i < 5; i++) {
            try {
                refreshMachines();
                break;
            } catch (Exception e) {
                log.debug(e.getMessage());
            }
        }
    }

    /**
     * The order matters. The retry policy must exist before connectOthers opens clients, and
     * zkClient must be stored before rewatchConfig uses it. A failure in the status-node block is
     * only logged, so monitoring still starts. Any other failure skips the remaining steps and is
     * logged.
     */
    public void startMonitoring(CuratorFramework zkClient, String zkPlatforServiceID) {
        this.stopped = false;
        this.retryPolicy = new RetryNTimes(2, 1000);
        try {
            connectOthers();
            refreshWithRetry();
            this.zkClient = zkClient;
            rewatchConfig();
            try {
                // Entries 17, 18, 20 and 21 of the table hold identical text. The node checked,
                // created and written here is therefore the one the NodeCache below watches.
                if (zkClient.checkExists().forPath(messages[20]) == null) {
                    zkClient.create().creatingParentsIfNeeded().forPath(messages[21]);
                }
                State platformServiceStatus = SiteManager.getInstance().getConfigStore()
                        .getPlatformServiceStatus(zkPlatforServiceID);
                zkClient.setData().forPath(messages[18], platformServiceStatus.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable th) {
                log.debug(th);
            }
            this.nodeCache = new NodeCache(zkClient, messages[17]);
            this.nodeCache.getListenable().addListener(new NodeListener());
            // Passing true builds the initial cached data before start returns.
            this.nodeCache.start(true);
            this.monitorThread = new Thread(new Runnable() {
                private static final String message;

                static {
                    message = ZooKeeperConnectionsListener.decode("", new int[] {1, 44, 67, 70, 29});
                }

                @Override // java.lang.Runnable
                public void run() {
                    // Each pass sleeps one minute first, so the first sync runs a minute after
                    // start. Errors, including the exception from ensureNotStopped, are logged and
                    // the loop keeps going.
                    while (!ZooKeeperConnectionsListener.this.stopped) {
                        try {
                            Uninterruptibles.sleepUninterruptibly(1L, TimeUnit.MINUTES);
                            ZooKeeperConnectionsListener.log.debug(message);
                            ZooKeeperConnectionsListener.this.syncMachines();
                        } catch (Throwable th2) {
                            ZooKeeperConnectionsListener.log.debug(th2);
                        }
                    }
                }
            });
            this.monitorThread.setName(messages[19]);
            this.monitorThread.start();
        } catch (Throwable th2) {
            log.debug(th2);
        }
    }

    // Re-registers the ensemble configuration watcher, retrying while ZooKeeper is unavailable.
    private void rewatchConfig() {
        // Up to ten attempts with 5 second waits between them, so up to about 50 seconds of
        // waiting. If all fail, no configuration watch stays registered.
        for (int i = 0; i < 10; i++) {
            try {
                this.zkClient.getZookeeperClient().getZooKeeper().getConfig(this.watcher, new Stat());
                break;
            } catch (Exception e) {
                Uninterruptibles.sleepUninterruptibly(5L, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * If monitoring stopped after prepareReinitialize, the exception skips both reinitialize and
     * completeReinitialize.
     */
    private void reinitializeConfig() {
        this.config.prepareReinitialize();
        ensureNotStopped();
        this.config.reinitialize();
        this.config.completeReinitialize();
    }

    private void ensureNotStopped() {
        if (this.stopped) {
            // Callers on the monitor thread and in listeners catch and log this exception.
            throw new RuntimeException(messages[0]);
        }
    }

    /**
     * Runs in three stages under both this object's lock and the map lock. First, each stored peer
     * is checked: one no longer registered is closed, dropped and removed from the quorum when its
     * id is known. An unreachable one is flagged disconnected, and is removed and dropped only if
     * its id is known. Second, the local ensemble configuration is read; if it lacks this machine,
     * the config is reinitialized, and any missing members get connections. Third, the config is
     * reinitialized once if an available machine is missing from the ensemble and its name sorts
     * before this machine's.
     */
    private synchronized void syncMachines() {
        ensureNotStopped();
        log.debug(messages[31]);
        synchronized (this.machines) {
            // The snapshot lets the loop remove map entries without a
            // ConcurrentModificationException.
            MachineConnection[] connections = this.machines.values().toArray(new MachineConnection[this.machines.size()]);
            try {
                ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
                for (MachineConnection connection : connections) {
                    if (serverMachineManager.getServerMachine(connection.machineName) == null) {
                        log.debug(connection.machineName + messages[32]);
                        closeConnection(connection);
                        this.machines.remove(connection.machineName.toLowerCase());
                        if (connection.machineId != null) {
                            removeFromQuorum(connection.machineId);
                        }
                    } else if (isUnreachable(connection)) {
                        log.debug(messages[33] + connection.toString() + messages[30]);
                        connection.connected = false;
                        if (connection.machineId != null) {
                            removeFromQuorum(connection.machineId);
                            closeConnection(connection);
                            this.machines.remove(connection.machineName.toLowerCase());
                        }
                    } else {
                        log.debug(connection.machineName + messages[27]);
                        connection.connected = true;
                    }
                }
            } catch (AdminException e) {
                // An AdminException ends the sync as an unchecked exception, which the calling
                // thread logs.
                throw new RuntimeException(e);
            }
            try (CuratorFramework newClient = this.clientFactory.newClient(localConnectString(), 1000, 500,
                    new RetryNTimes(1, 500), null)) {
                newClient.start();
                newClient.blockUntilConnected(1, TimeUnit.SECONDS);
                String ensembleConfig = new String(newClient.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()));
                String myMachineName = this.config.getMyMachineName().toLowerCase();
                log.debug(messages[22] + ensembleConfig);
                // A substring test over the lower-cased configuration text.
                if (!ensembleConfig.toLowerCase().contains(myMachineName)) {
                    log.debug(messages[23]);
                    reinitializeConfig();
                    return;
                }
                List<ZooKeeperMachineInfo> infos = getZkConfig().parseMachineInfos(ensembleConfig);
                for (ZooKeeperMachineInfo zooKeeperMachineInfo : infos) {
                    if (zooKeeperMachineInfo.getMachineName().equalsIgnoreCase(myMachineName)) {
                        continue;
                    }
                    if (!this.machines.containsKey(zooKeeperMachineInfo.getMachineName().toLowerCase())) {
                        log.debug(messages[25] + zooKeeperMachineInfo.getMachineName() + messages[24] + ensembleConfig);
                        ensureConnection(zooKeeperMachineInfo.getMachineName(), this.config.getClientPort());
                    }
                }
                Set<String> availableMachines = SiteManager.getInstance().getServerMachineManager()
                        .getAvailableServerMachines().keySet();
                Collection<String> ensembleNames = new ArrayList<>();
                for (ZooKeeperMachineInfo zooKeeperMachineInfo : infos) {
                    ensembleNames.add(zooKeeperMachineInfo.getMachineName().toLowerCase());
                }
                for (String availableName : availableMachines) {
                    String lowerCaseName = availableName.toLowerCase();
                    if (lowerCaseName.equalsIgnoreCase(myMachineName)) {
                        continue;
                    }
                    // Only machines whose names sort lexicographically before this machine's
                    // trigger reinitialization. For example, with this machine "m2", a missing
                    // "m1" gives "m1".compareTo("m2") < 0 and reinitializes, while a missing "m3"
                    // does not.
                    if (!ensembleNames.contains(lowerCaseName) && lowerCaseName.compareTo(myMachineName.toLowerCase()) < 0) {
                        log.debug(messages[26] + availableName + messages[28]);
                        reinitializeConfig();
                        break;
                    }
                }
            } catch (KeeperException e2) {
                log.debug(messages[29]);
                reinitializeConfig();
                log.debug(e2);
            } catch (Throwable th3) {
                log.debug(th3);
            }
        }
    }

    public ZooKeeperConfig getZkConfig() {
        return this.config;
    }

    /**
     * Reacts to changes of the cached status node. The data is read as a State name, and STOPPED
     * or STOPPING stops monitoring and then shuts the config down. A deleted node gives null data
     * and is ignored. Text that names no State makes valueOf throw, and the error is logged.
     */
    private class NodeListener implements NodeCacheListener {
        @Override
        public void nodeChanged() throws Exception {
            try {
                ChildData currentData = ZooKeeperConnectionsListener.this.nodeCache.getCurrentData();
                if (currentData != null) {
                    String status = new String(currentData.getData());
                    switch (State.valueOf(status)) {
                        case STOPPED:
                        case STOPPING:
                            ZooKeeperConnectionsListener.this.stopMonitoring();
                            ZooKeeperConnectionsListener.this.config.shutdown();
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable th) {
                ZooKeeperConnectionsListener.log.debug(th);
            }
        }
    }

    /**
     * One listener per peer client. It ignores events after stop and for machines no longer in the
     * map. LOST starts a reachability probe through reconnect. CONNECTED and RECONNECTED read the
     * configuration through that peer's client, mark it connected and take its id from the entry
     * whose name matches ignoring case. Other states are ignored.
     */
    public class ConnectionListener implements ConnectionStateListener {
        private String machineName;

        ConnectionListener(String machineName) {
            this.machineName = machineName;
        }

        @Override // org.apache.curator.framework.state.ConnectionStateListener
        public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState) {
            if (ZooKeeperConnectionsListener.this.stopped) {
                return;
            }
            MachineConnection machineConnection;
            synchronized (ZooKeeperConnectionsListener.this.machines) {
                machineConnection = ZooKeeperConnectionsListener.this.machines.get(this.machineName.toLowerCase());
            }
            if (machineConnection == null) {
                return;
            }
            switch (connectionState) {
                case LOST:
                    try {
                        ZooKeeperConnectionsListener.this.reconnect(machineConnection);
                    } catch (Throwable th) {
                        ZooKeeperConnectionsListener.log.debug(th);
                    }
                    break;
                case RECONNECTED:
                case CONNECTED:
                    try {
                        String ensembleConfig = new String(curatorFramework.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()));
                        // The connected flag is set only after the configuration read has
                        // succeeded.
                        machineConnection.connected = true;
                        for (ZooKeeperMachineInfo zooKeeperMachineInfo : ZooKeeperConnectionsListener.this.config.parseMachineInfos(ensembleConfig)) {
                            if (zooKeeperMachineInfo.getMachineName().equalsIgnoreCase(machineConnection.machineName)) {
                                machineConnection.machineId = zooKeeperMachineInfo.getMachineID();
                                break;
                            }
                        }
                    } catch (Throwable th) {
                        ZooKeeperConnectionsListener.log.debug(th);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the ensemble configuration watch. After stop it returns without re-registering,
     * which ends the watching. A data or child change, when the state is not Disconnected,
     * refreshes the map and then syncs. Every other event only re-arms the watch, because each
     * registration fires once.
     */
    private class ConnectionWatcher implements Watcher {
        @Override // org.apache.zookeeper.Watcher
        public void process(WatchedEvent watchedEvent) {
            if (ZooKeeperConnectionsListener.this.stopped) {
                return;
            }
            if (watchedEvent.getState() != Watcher.Event.KeeperState.Disconnected) {
                switch (watchedEvent.getType()) {
                    case NodeDataChanged:
                    case NodeChildrenChanged:
                        try {
                            ZooKeeperConnectionsListener.this.refreshWithRetry();
                            ZooKeeperConnectionsListener.this.syncMachines();
                        } catch (Throwable th) {
                            ZooKeeperConnectionsListener.log.debug(th);
                        }
                        break;
                    default:
                        break;
                }
            }
            ZooKeeperConnectionsListener.this.rewatchConfig();
        }
    }

    /**
     * Per-peer state. machineName keeps its original case, while the map key is lower-cased.
     * machineId stays null until an ensemble configuration supplies it. The client is closed by
     * closeConnection, and connected is written from the monitor thread and the listeners.
     */
    private class MachineConnection {
        String machineName;
        String machineId;
        CuratorFramework client;
        boolean connected = false;
        private static final String[] labels;

        static {
            String[] encoded = {"", "", "", ""};
            int[] key = {46, 123, 67, 5, 54};
            String[] decoded = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                decoded[i] = ZooKeeperConnectionsListener.decode(encoded[i], key);
            }
            labels = decoded;
        }

        MachineConnection(String machineName, CuratorFramework client) {
            this.machineName = machineName;
            this.client = client;
        }

        @Override
        public String toString() {
            return labels[2] + this.machineName + labels[3] + this.machineId + labels[0] + this.client + labels[1] + this.connected + "";
        }
    }
}
