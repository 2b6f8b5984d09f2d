/*
 * Runs a daemon background thread that keeps this host's server machine synchronized with the
 * site. load reads the interval in minutes (default 5), start creates and starts the thread, and
 * stop only sets a flag that the loop reads. On each pass, after sleeping one interval, the thread
 * waits for the site to be ready and reinitializes SiteManager once per ready period. It then
 * looks up this host's machine and, when that machine is flagged, waits for its admin endpoint. It
 * calls synchronizeWithSiteLocal through an AdminClient with a fresh admin token and then clears
 * the flag. The plugin reports itself as non-periodic because its own thread does the timing.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.Map;

public class ConfigSynchronizer implements NodeAgentPlugin {

    /**
     * Set in load and used by start, stop and the sync thread, so load must run before start.
     */
    private Logger logger = null;
    /**
     * Read once when the thread's run begins, so changing it afterwards does not affect a running
     * thread.
     */
    private long syncIntervalMinutes = defaultSyncInterval;
    private long initialSyncInterval = defaultSyncInterval;
    private SyncThread syncThread = null;
    /**
     * Shared between passes of the sync thread; false means the next ready pass calls reinitialize
     * first.
     */
    private volatile boolean reinitialized = false;

    /**
     * A compile-time constant, so the instance field initializers above already see 5.
     */
    private static final long defaultSyncInterval = 5; // minutes

    @Override
    public String getName() {
        return strings[1];
    }

    @Override
    public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException {
        // load configurations here
        try {
            logger = context.getLogger();
            if (properties.containsKey(strings[3])) {
                // The key tested and the key read come from identical encoded literals, so they
                // are the same key. A non-numeric value throws NumberFormatException, which the
                // NodeAgentException catch does not handle, so it leaves load unchecked. A missing
                // key keeps the default.
                syncIntervalMinutes = Long.parseLong(properties.get(strings[4]));
                initialSyncInterval = syncIntervalMinutes;
            }
        } catch (NodeAgentException e) {
            throw e;
        }
    }

    @Override
    public void install() throws NodeAgentException {}

    @Override
    public void start() {
        logger.debug(strings[7]);
        // A new thread is made on each start and replaces the previous reference.
        syncThread = new SyncThread();
        syncThread.start();
    }

    @Override
    public void stop() {
        logger.debug(strings[0]);
        // stop the thread
        if (syncThread != null) {
            // Only sets the flag without interrupting, so the thread notices after its current
            // sleep ends, up to one full interval later.
            syncThread.stopThread();
        }
    }

    @Override
    public void uninstall() throws NodeAgentException {}

    @Override
    public boolean isPeriodicTask() {
        return false;
    }

    @Override
    public long getPeriodicInterval() {
        return 0;
    }

    /**
     * An inner class, so the loop reads the outer plugin's logger, interval and reinitialized
     * fields directly.
     */
    private class SyncThread extends Thread {

        /**
         * Volatile so the write from stop(), made on another thread, is seen by the run loop.
         */
        private volatile boolean stopRequested = false;

        /**
         * Index 0 names the thread, index 7 is passed to setSynchronizeFlag, and the others are
         * debug messages from run.
         */
        private static final String[] threadStrings;

        static {
            String[] decoded = new String[12];
            decoded[0] = decodeThreadString("");
            decoded[1] = decodeThreadString("");
            decoded[2] = decodeThreadString("");
            decoded[3] = decodeThreadString("");
            decoded[4] = decodeThreadString("");
            decoded[5] = decodeThreadString("");
            decoded[6] = decodeThreadString("");
            decoded[7] = decodeThreadString("");
            decoded[8] = decodeThreadString("");
            decoded[9] = decodeThreadString("");
            decoded[10] = decodeThreadString("");
            decoded[11] = decodeThreadString("");
            threadStrings = decoded;
        }

        // XOR-decodes an embedded string with a five-step key
        private static String decodeThreadString(String encoded) {
            char[] chars = encoded.toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 95;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    default:
                        mask = 74;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            return new String(chars).intern();
        }

        private SyncThread() {
            setName(threadStrings[0]);
            // A daemon thread does not keep the JVM alive on its own.
            setDaemon(true);
        }

        public void stopThread() {
            stopRequested = true;
        }

        @Override
        public void run() {
            // Computed in long arithmetic; the default of 5 minutes gives 5 * 60 * 1000 = 300000
            // ms. A value of 0 loops with no pause. A negative value makes Thread.sleep throw
            // IllegalArgumentException, which the outer catch logs on every pass.
            long interval = (syncIntervalMinutes * 60 * 1000); // sync interval in milliseconds

            while (!stopRequested) {
                try {
                    try {
                        // Sleeping first means the first synchronization happens one interval
                        // after start.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        // An interrupt only logs here; the pass continues, and the stop checks
                        // further down end the loop.
                        if (stopRequested) {
                            logger.debug(threadStrings[5]);
                        }
                    }
                    SiteManager siteManager = SiteManager.getInstance();
                    if (!siteManager.isSiteReady()) {
                        logger.debug(threadStrings[4]);
                        // Clearing the flag makes the next ready pass reinitialize; continue skips
                        // the rest and returns to the loop condition.
                        reinitialized = false;
                        continue;
                    } else {
                        if (!reinitialized) {
                            siteManager.reinitialize();
                            reinitialized = true;
                        }
                        // Checked after reinitialize, which may take a while, so a stop requested
                        // meanwhile ends the loop before any synchronization.
                        if (stopRequested) {
                            logger.debug(threadStrings[6]);
                            break;
                        }

                        ServerMachineManager smm = siteManager.getServerMachineManager();
                        String machineName = IPUtil.getFQLocalHost();
                        ServerMachine machine = smm.getServerMachine(machineName);
                        if (machine == null) {
                            // this machine is not found in the site
                            logger.debug(threadStrings[3]);
                            // The host name is not registered, so the next pass reinitializes
                            // before looking up the machine again.
                            reinitialized = false;
                        } else if (machine.shouldSynchronize()) {
                            // Throws if the endpoint never answers; the outer catch logs it, the
                            // flag stays set, and the next pass retries.
                            waitForAdminUrl(machine);

                            logger.debug(threadStrings[11] + machineName + threadStrings[9]);
                            AdminClient adminClient = new AdminClient(machine.getAdminURL(), AdminTokenUtil
                                    .generateAdminToken(smm.getConfigStore()));
                            adminClient.synchronizeWithSiteLocal();

                            // set the flag to false
                            logger.debug(threadStrings[2]);
                            // Reached only when synchronizeWithSiteLocal returned normally, so a
                            // failed synchronization keeps the machine flagged.
                            smm.setSynchronizeFlag(false, machineName, threadStrings[7]);
                            logger.debug(threadStrings[10] + machineName + threadStrings[1]);
                        }
                    }
                    if (stopRequested) {
                        logger.debug(threadStrings[8]);
                        break;
                    }
                } catch (Exception e) {
                    // Any exception is logged as a warning and the loop continues, so one failed
                    // pass does not end the thread.
                    logger.log(Level.WARNING, NodeAgentLogCode.ERROR_IN_SYNCHRONIZING, e);
                }
            }
        }
    }

    private boolean isAdminUrlAlive(ServerMachine machine) {
        String adminURL = machine.getAdminURL();
        // Keeps the admin URL up to the last occurrence of strings[5] and appends strings[6]
        // before probing. If strings[5] does not occur, lastIndexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException.
        return HttpUtil.isURLAlive(adminURL.substring(0, adminURL.lastIndexOf(strings[5])) + strings[6]);
    }

    private void waitForAdminUrl(ServerMachine machine) throws Exception {
        boolean adminUrlIsAlive = false;
        // There are at most ten probes, with a one-second sleep after each failure, including the
        // last. The wait therefore lasts about ten seconds plus probe time before giving up.
        for (int i = 0; i < 10; i++) {
            adminUrlIsAlive = isAdminUrlAlive(machine);
            if (adminUrlIsAlive) {
                break;
            }

            Thread.sleep(1000);
        }

        if (!adminUrlIsAlive) {
            throw new Exception(strings[2]);
        }
    }

    private static final String storedText;
    private static final String storedNote;
    /**
     * Used for the plugin name, the interval property key, the lifecycle debug messages and the
     * URL pieces in isAdminUrlAlive.
     */
    private static final String[] strings;

    static {
        storedNote = decode("");
        storedText = decode("");
        String[] decoded = new String[8];
        decoded[0] = decode("");
        decoded[1] = decode("\101\113\104\162\171\145\167\123\172\163\152\126\105\172\171\170\101\130");
        decoded[2] = decode("");
        decoded[3] = decode("\161\135\104\167\131\154\120\117\146\146\143\110\147\175\176\167\120\117\147");
        decoded[4] = decode("\161\135\104\167\131\154\120\117\146\146\143\110\147\175\176\167\120\117\147");
        decoded[5] = decode("\055\105\116\171\171\154");
        decoded[6] = decode("\055\126\117\147\144\055\115\104\162\177\055\114\117\165\174\166\114\151\174\165\141\117");
        decoded[7] = decode("");
        strings = decoded;
    }

    // XOR-decodes an embedded string with a five-step key
    private static String decode(String encoded) {
        // Same scheme as SyncThread's decoder but with the key 2, 36, 42, 20, 16; index 6 gives 6
        // % 5 = 1 and mask 36.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 16;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }
}
