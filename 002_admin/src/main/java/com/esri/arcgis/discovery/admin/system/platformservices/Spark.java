/*
 * Manages a Spark master and worker on the local machine as a platform service. start() checks
 * which of the two processes is already running, launches the missing ones through the shell
 * launch script on MasterStarter and WorkerStarter threads, and records their PIDs; stop() kills
 * both and removes their PID files. Processes are found by matching a command-line key against
 * running Java processes and taking the first match. A static lock serializes start() across
 * instances, and a static environment map is shared by every launch. initialize() must be called
 * first, since every other instance method reads config.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ResourceUtilizationUtil;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Spark implements PlatformService {
    static Logger logger;
    
    public static final String NAME = "Spark";
    /**
     * Port passed in the master launch arguments and appended to every host in createClusterURL().
     */
    public static final int SPARK_MASTER_PORT = 7077;
    public static final int SPARK_MASTER_WEB_UI_HTTP_PORT = 8080;
    public static final int SPARK_MASTER_WEB_UI_HTTPS_PORT = 8480;
    
    public static final String PROP_SSL = "ssl";

    public static final String PROP_MASTER = "";
    public static final String PROP_WORKER = "";
    
    public static final String PROP_CLUSTER_URL = "";
    public static final String PROP_ENABLE_WEB_UI = "";
    public static final String PROP_PRESERVE_SPARK_CONF = "";
    public static final String PROP_SECRET_KEY = "";
    
    public static final String PROP_VERSION = "";
    public static final String PROP_CORES = "";
    
    public static final String PROP_MEMORY = "";
    
    public static final String PROP_SCRATCH_SPACE = "";
    
    public static final String PROP_MINUTES_B4_RESTART = "";
    
    public static final String VERSION = "";
    public static final String MASTER = "";
    public static final String WORKER = "";
    
    public static final int DEFAULT_SLEEP_TIME = 4;
    
    /**
     * Service definition JSON given to initialize() and returned as-is by toJSON(); the private
     * readers below pull nested settings out of it by key.
     */
    private JSONObject config;
    
    private static final int STARTUP_WAIT_MILLIS = 2000; // 2 sec
        
    /**
     * Absolute paths under the runtime directory, fixed once at class load; sparkScriptPath is not
     * final because it is assigned inside a try and stays null if that block throws.
     */
    private static final String runtimeDir;
    private static final String sparkHomeDir;
    private static final String sparkConfDir;
    private static final String sparkWorkDir;
    private static String        sparkScriptPath;
    
    /**
     * One map shared by all instances and both starter threads: static init puts the conf and work
     * directories, and each starter adds the decrypted secret key before building its
     * ProcessBuilder.
     */
    static Map<String, String> environment;
    
    private ProcessBuilder masterProcessBuilder;
    private ProcessBuilder workerProcessBuilder;
    
    /**
     * Static, so start() calls on different Spark instances wait on each other, not just calls on
     * the same object.
     */
    private static ReentrantLock lock;
    
    /**
     * Lookup table of keys and messages indexed by position, filled first in the static block so
     * every later static step and method can use it.
     */
    private static final String[] strings;
    
    static {
        String[] encoded = {
            "\014\121\115\060\017\023\102\111\166\013\115\120\132\177\034\010\015\116\173\036\017\114\123\060\003\002\120\136\173\034\115\156\113\155\032\006\121", "", "\023\121\105\156\013\021\127\103\173\035", "\020\120\106", "\014\121\115\060\017\023\102\111\166\013\115\120\132\177\034\010\015\116\173\036\017\114\123\060\031\014\121\101\173\034\115\164\105\154\005\006\121", "\020\123\113\154\005\131\014\005", "\012\107", "\023\121\117\155\013\021\125\117\115\036\002\121\101\135\001\015\105", "\023\121\105\156\013\021\127\103\173\035", "\023\121\117\155\013\021\125\117\115\036\002\121\101\135\001\015\105",
            "\023\121\105\156\013\021\127\103\173\035", "\020\106\111\154\013\027\150\117\147", "\023\121\105\156\013\021\127\103\173\035", "\023\121\105\156\013\021\127\103\173\035", "\000\117\137\155\032\006\121\177\154\002", "\012\107", "\000\117\137\155\032\006\121\177\154\002", "\023\121\105\156\013\021\127\103\173\035", "", "",
            "", "", "\010\112\106\162\116\116\032\012", "", "", "", "\027\102\131\165\005\012\117\106\076\101\045\003\005\116\047\047\003", "\023\121\105\150\007\007\106\130", "\014\121\115\060\017\023\102\111\166\013\115\120\132\177\034\010\015\116\173\036\017\114\123\060\031\014\121\101\173\034\115\164\105\154\005\006\121", "",
            "", "", "", "", "", "", "", "", "", "",
            "\020\123\113\154\005\116\124\105\154\005\006\121", "", "\020\123\113\154\005\116\116\113\155\032\006\121", "", "", "", "", "", "", "",
            "", "", "\014\121\115\060\017\023\102\111\166\013\115\120\132\177\034\010\015\116\173\036\017\114\123\060\003\002\120\136\173\034\115\156\113\155\032\006\121", "", "", "", "", "", "\014\121\115\060\017\023\102\111\166\013\115\120\132\177\034\010\015\116\173\036\017\114\123\060\003\002\120\136\173\034\115\156\113\155\032\006\121", "",
            "", "", "", "", "\014\121\115\060\017\023\102\111\166\013\115\120\132\177\034\010\015\116\173\036\017\114\123\060\031\014\121\101\173\034\115\164\105\154\005\006\121", "", "", "\023\121\105\156\013\021\127\103\173\035", "\012\107", "\000\117\137\155\032\006\121\177\154\002",
            ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry goes through toXorChars and then decodeString, keeping the index order of
            // the encoded array.
            strings[i] = decodeString(toXorChars(encoded[i]));
        }
        
        logger = LoggerFactory.getAdminLogger(
                PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        
        runtimeDir = PathFinder.getRuntimeDir(false);
        // The home directory sits two levels below the runtime directory; the conf and work
        // directories are direct children of it.
        sparkHomeDir = Paths.get(runtimeDir, decodeString(toXorChars("\020\123\113\154\005")), decodeString(toXorChars("\001\112\104"))).toAbsolutePath().toString();
        sparkConfDir = Paths.get(runtimeDir, decodeString(toXorChars("\020\123\113\154\005\114\100\105\160\010"))).toAbsolutePath().toString();
        sparkWorkDir = Paths.get(runtimeDir, decodeString(toXorChars("\020\123\113\154\005\114\124\105\154\005"))).toAbsolutePath().toString();
        
        environment = new HashMap<>();
        // These two entries are in every launch environment; the secret key entry is added later
        // by the starter threads.
        environment.put(decodeString(toXorChars("\060\163\153\114\045\074\140\145\120\050\074\147\143\114")), sparkConfDir);
        environment.put(decodeString(toXorChars("\060\163\153\114\045\074\164\145\114\045\046\161\165\132\047\061")), sparkWorkDir);
        
        // the launch script differs between Windows and other platforms
        try {
            if (OSUtil.isWindows()) {
                sparkScriptPath = sparkHomeDir + File.separator + decodeString(toXorChars("\020\123\113\154\005\116\117\113\153\000\000\113\117\154\100\000\116\116"));
            } else {
                sparkScriptPath = sparkHomeDir + File.separator + decodeString(toXorChars("\020\123\113\154\005\116\117\113\153\000\000\113\117\154\100\020\113"));
            }
        } catch (Exception e) {
            // A failure here only leaves sparkScriptPath null; class loading continues and the
            // error goes to the debug log together with the local host name.
            logger.debug(decodeString(toXorChars("")) + IPUtil.getFQLocalHost());
            logger.debug(e);
        }
        
        lock = new ReentrantLock();
    }
    
    /**
     * Creates an object whose config is null; initialize() must follow before any getter or
     * start().
     */
    protected Spark() {
    }
    
    @Override
    public void initialize(JSONObject jsonObject) {
        config = jsonObject;
    }
    
    @Override
    public String getId() {
        // Throws NullPointerException if initialize() was not called, like every reader of config.
        return config.getString(strings[6]);
    }
    
    @Override
    public String getProvider() {
        return config.getString(strings[27]);
    }
    
    @Override
    public PlatformServiceType getType() {
        return PlatformServiceType.COMPUTE_PLATFORM;
    }
    
    @Override
    public boolean supportsStart() {
        return true;
    }
    
    @Override
    public boolean supportsStop() {
        return true;
    }
    
    /**
     * Reads an encrypted value from a nested object of config and decrypts it with
     * decryptWithPrefix; a failure here propagates to the starter thread calling it, whose run()
     * then marks the launch unsuccessful.
     */
    private String readSecretKey() {
        String encryptedKey = config
                .getJSONObject(strings[12])
                .getString(strings[11]);
        AESCryptographer crypt = new AESCryptographer();
        return crypt.decryptWithPrefix(encryptedKey);
    }
    
    private boolean readSslFlag() {
        // optBoolean treats an absent flag as false, but the enclosing settings object must exist.
        return config.getJSONObject(strings[2]).optBoolean(strings[3]);
    }
    
    /**
     * Returns false without reading the flag when the settings object lacks the key checked by
     * has().
     */
    private boolean readPreserveConfFlag() {
        if (config.getJSONObject(strings[8]).has(strings[9])) {
            return config.getJSONObject(strings[10])
                .optBoolean(strings[7]);
        }
        else {
            return false;
        }
    }

    
    @Override
    public State start() throws AdminException {
        try {
            // Held for the whole check-and-launch sequence, so two callers cannot both see a
            // process missing and launch it twice.
            lock.lock();
            
            // Both processes already up: nothing is launched, but the finally block still rewrites
            // the PID files.
            if (status() == State.STARTED) {
                return State.STARTED;
            }
            
            logger.debug(strings[30] + IPUtil.getFQLocalHost());
            
            MasterStarter ms = new MasterStarter();

            // 80% of total memory rounded down, e.g. 10 GB gives 8; handed to WorkerStarter, whose
            // launch arguments are computed separately by calculateSparkMaxAllowedMemory().
            long totalMemGBs = (long)Math.floor(
                    0.8 * ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE));
            int numCores = ResourceUtilizationUtil.getNumberOfCores();
            WorkerStarter ws = new WorkerStarter(totalMemGBs, numCores);
            
            // Neither process running: the master thread runs to completion before the worker
            // thread starts, so the master's registerHost may update the master entry before the
            // worker reads its cluster URL.
            if (!isWorkerRunning() && !isMasterRunning()) {
                ms.start();
                ms.join();
                
                ws.start();
                ws.join();

                // Either launch failing reports STOPPED, though a master that did start is left
                // running.
                if (!ms.isSuccess() || !ws.isSuccess()) {
                    return State.STOPPED;
                }
                return State.STARTED;
            }
            else if (!isWorkerRunning()) {
                ws.start();
            
                ws.join();
                
                if (!ws.isSuccess()) {
                    return State.STOPPED;
                }
                return State.STARTED;
            }
            else if (!isMasterRunning()) {
                ms.start();
            
                ms.join();
                
                if (!ms.isSuccess()) {
                    return State.STOPPED;
                }
                return State.STARTED;
            }
            
            // Reached only when both processes look alive here even though status() just reported
            // otherwise, e.g. one came up between the two checks.
            return State.STOPPED;
        } catch (Exception e) {
            logger.debug(strings[56] + IPUtil.getFQLocalHost());
            logger.debug(e);
            
            // Tears down whichever part did start; if stop() itself throws AdminException, that
            // exception leaves start() instead of STOPPED being returned.
            stop();
            return State.STOPPED;
        } finally {
            // Unlocked before the PID bookkeeping, so the PID files are written outside the lock;
            // this block runs on every exit path, including the early returns.
            lock.unlock();
            
            // record the PIDs of the running master and worker
            if (isMasterRunning()) {
                try {
                    // Uses the first Java process whose command line matches; an empty result
                    // throws IndexOutOfBoundsException, which is caught and logged like any other
                    // failure.
                    Integer pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[52]).get(0);
                    ProcessUtil.writePidFileForPlatformService(pid.toString(), strings[42], PathFinder.getPidsDir(false));
                }catch(Throwable t) {
                    logger.debug(t);
                }
            }
            
            if (isWorkerRunning()) {
                try {
                    Integer pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[28]).get(0);
                    ProcessUtil.writePidFileForPlatformService(pid.toString(), strings[40], PathFinder.getPidsDir(false));
                }catch(Throwable t) {
                    logger.debug(t);
                }
            }
        }
    }
    
    @Override
    public State stop() throws AdminException {
        // The master is stopped before the worker; an AdminException from stopMaster() means
        // stopWorker() is not reached.
        logger.debug(strings[70] + IPUtil.getFQLocalHost());
        stopMaster();
        stopWorker();
        
        return State.STOPPED;
    }
    
    @Override
    public State status() throws AdminException {
        try {
            // STARTED needs both processes; one alone counts as STOPPED.
            if (isMasterRunning() && isWorkerRunning()) {
                return State.STARTED;
            }
            else {
                return State.STOPPED;
            }
        } catch (Exception e) {
            return State.UNKNOWN;
        }
    }
    
    private boolean isMasterRunning() { 
        try {
            // Only the first matching PID is checked; no match makes get(0) throw, which is
            // reported as not running.
            Integer pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[0]).get(0);
            return ProcessUtil.isProcessAlive(pid);
        } catch (Exception e) {
            return false;
        }
    }
    
    private boolean isWorkerRunning() {
        try {
            Integer pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[4]).get(0);
            return ProcessUtil.isProcessAlive(pid);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns the config reference itself and ignores options, so changes a caller makes to the
     * result are changes to this service's config.
     */
    @Override
    public JSONObject toJSON(Object ... options) {
        return config;
    }

    
    /**
     * Runs the master launch on its own thread; start() joins it and then reads isSuccess().
     */
    private class MasterStarter extends Thread
    {
        /**
         * Volatile and set at the end of run(); start() reads it only after join(), so it sees the
         * final value.
         */
        private volatile boolean success = false;
        private static final String[] launchStrings;
        
        static {
            String[] encoded = { "\064\070\036\164\177\040\064\017\140\171\043\064\035\160\156\071\056\032", "\106\106\046\132\136\037", "\106\106\076\132\137\037", "\004\031\051\033\114\033\012\055\135\110\105\030\076\124\137\000\105\052\120\135\007\004\067\033\100\012\030\072\120\137\105\046\057\106\131\016\031" };
            launchStrings = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                launchStrings[i] = decode(encoded[i]);
            }
        }
        
        /**
         * XORs each character with a key chosen by its position mod 5, e.g. position 7 uses the
         * key for 2; the result is interned so equal strings share one instance.
         */
        private static String decode(String input) {
            char[] chars = input.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0: key = 107; break;
                    case 1: key = 107; break;
                    case 2: key = 78; break;
                    case 3: key = 53; break;
                    default: key = 45; break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        @Override
        public void run() {
            try {
                // Order matters: the master config is written and this host registered before the
                // launch command runs; an exception in any step leaves success false.
                SparkConfig.configSparkMaster(readSslFlag(), readPreserveConfFlag(), readSecretKey());
                
                registerHost(IPUtil.getFQLocalHost());
                
                // The key is stored in the shared environment map, so it stays there for later
                // launches by either thread.
                environment.put(launchStrings[0], readSecretKey());
                
                // The script runs with the spark home as working directory and arguments
                // launchStrings[3], then launchStrings[1] with the fully qualified local host,
                // then launchStrings[2] with port 7077.
                masterProcessBuilder = ProcessUtil.generateShellProcessBuilder(sparkHomeDir, sparkScriptPath, 
                        new String[]{launchStrings[3], launchStrings[1], IPUtil.getFQLocalHost(), launchStrings[2], Integer.toString(SPARK_MASTER_PORT)},
                        environment);
                logger.debug(masterProcessBuilder.command().toString());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Blocks until the script process finishes, collecting its output into baos;
                // success is set whenever this returns without an exception, whatever the output
                // says.
                ProcessUtil.waitForProcessExec(masterProcessBuilder, baos);
                String stdout = new String(baos.toByteArray());
                logger.debug(stdout);
                success = true;
            }
            catch (Exception e) {
                logger.debug(e);
                success = false;
            }
        }
    }
    
    /**
     * Launches the worker against the master's cluster URL with core and memory limits.
     */
    private class WorkerStarter extends Thread
    {
        private volatile boolean success = false;
        
        /**
         * Hold the values start() computes; run() builds its arguments from
         * calculateSparkMaxAllowedCores() and calculateSparkMaxAllowedMemory() instead.
         */
        private int cores;
        private long memory;
        private static final String[] launchStrings;
        
        static {
            String[] encoded = { "\136\014\140\022\021\112\000\161\006\027\111\000\143\026\000\123\032\144", "\054\162\123\074\061\144\054", "\054\162\135\066\056\156\055\111", "\156\055\127\175\042\161\076\123\073\046\057\054\100\062\061\152\161\124\066\063\155\060\111\175\064\156\055\133\066\061\057\010\137\041\050\144\055" };
            launchStrings = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                launchStrings[i] = decode(encoded[i]);
            }
        }
        
        /**
         * Same position-mod-5 XOR scheme as MasterStarter.decode, with its own key set.
         */
        private static String decode(String input) {
            char[] chars = input.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0: key = 1; break;
                    case 1: key = 95; break;
                    case 2: key = 48; break;
                    case 3: key = 83; break;
                    default: key = 67; break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        WorkerStarter(long memGBs, int numOfCores) {
            memory = memGBs;
            cores = numOfCores;
        }
        
        @Override
        public void run() {
            try {
                environment.put(launchStrings[0], readSecretKey());
                
                // Arguments are launchStrings[3], the cluster URL from the master entry,
                // launchStrings[1] with the core count, and launchStrings[2] with the memory plus
                // a g suffix, e.g. 12 becomes 12g; an AdminException from getClusterUrl() leaves
                // success false.
                masterProcessBuilder = ProcessUtil.generateShellProcessBuilder(sparkHomeDir, sparkScriptPath, 
                        new String[]{launchStrings[3], getClusterUrl(), launchStrings[1], 
                        Integer.toString(calculateSparkMaxAllowedCores()), launchStrings[2], 
                        Integer.toString(calculateSparkMaxAllowedMemory()) + "g"},
                        environment);
                logger.debug(masterProcessBuilder.command().toString());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ProcessUtil.waitForProcessExec(masterProcessBuilder, baos);
                String stdout = new String(baos.toByteArray());
                logger.debug(stdout);
                success = true;
            }
            catch (Exception e) {
                logger.debug(e);
                success = false;
            }
        }
    }
    
    /**
     * Percentage comes from a site property, e.g. 16 GB at 50% gives 16*50/100 = 8. The integer
     * division runs before Math.round, so fractions are dropped: 3 GB at 50% gives 150/100 = 1. A
     * configured result of 0, such as 1 GB at 50%, is raised to 1.
     */
    public static int calculateSparkMaxAllowedMemory() {
        long totalMemGBs = ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE);
        
        int maxMemoryGBs;
        
        try {
            int percentage = SiteManager.getInstance().getSystemManager().getProperties().getInt(strings[62]);
            maxMemoryGBs = Math.round((totalMemGBs * percentage) / 100);
            
            if (maxMemoryGBs <= 0) {
                maxMemoryGBs = 1;
            }
           
        } catch (Exception e) {
            // Reached when reading the property throws; this path is not raised to 1, so 1 GB
            // yields 80/100 = 0.
            logger.debug(e);
            // default to 80% of the system memory
            maxMemoryGBs = Math.round((80 * totalMemGBs) / 100);

        }
        
        return maxMemoryGBs;
    }
    
    /**
     * Same scheme as memory, applied to the core count: 8 cores at 75% gives 600/100 = 6, and a
     * zero result is raised to 1.
     */
    public static int calculateSparkMaxAllowedCores() {
        long totalNumOfCores = ResourceUtilizationUtil.getNumberOfCores();
        
        int maxCores;
        
        try {
            int percentage = SiteManager.getInstance().getSystemManager().getProperties().getInt(strings[1]);
            maxCores = Math.round((totalNumOfCores * percentage) / 100);
            
            if (maxCores <= 0) {
                maxCores = 1;
            }
            
        } catch (Exception e) {
            // On failure 80% is used: 8 cores gives 640/100 = 6, with no raise to 1 on this path.
            logger.debug(e);
            // default to 80% of the available cores
            maxCores = Math.round((80 * totalNumOfCores) / 100);
        }
        
        return maxCores;
    }
    
    /**
     * Looks up another platform service by an id from this config and reads the URL from a nested
     * object of its JSON; a null lookup result fails on toJSON(), and missing keys raise an
     * exception to the caller.
     */
    private String getClusterUrl() throws AdminException {
        PlatformService masterEntry = SiteManager.getInstance().getConfigStore().getPlatformService(config.getString(
                strings[68])); 
        return masterEntry.toJSON()
                .getJSONObject(strings[67]) 
                .getString(strings[69]); 
    }
    
    /**
     * Rebuilds the master entry's cluster URL from all available server machines unless the host
     * is already listed; the check is a substring match, so a host name contained in a longer
     * listed name counts as present.
     */
    private void registerHost(String host) throws AdminException {
        JSONObject masterEntry = SiteManager.getInstance().getConfigStore().getPlatformService(config.getString(strings[15])).toJSON();
        
        JSONObject optionSettings = masterEntry.getJSONObject(strings[17]);
        
        String hosts = optionSettings.getString(strings[16]);
        
        if (hosts.contains(host)) {
            return; // no-op
        }
        
        String clusterURL = createClusterURL();
        
        masterEntry.getJSONObject(strings[13]).put(strings[14], clusterURL);
        
        // The changed JSON is turned back into a service object by the factory and written to the
        // config store with putPlatformService.
        SiteManager.getInstance().getConfigStore().putPlatformService(PlatformServiceFactory.getInstance().create(masterEntry));
    }
    
    
    /**
     * Builds the URL from the keys of the available server machines map in its iteration order:
     * each host becomes host:7077, the first one prefixed with strings[5]. When
     * PlatformServicesManager.loopBreakFlag is set the loop ends after the first host, so the URL
     * names one machine; with no machines the result is empty.
     */
    public static String createClusterURL() throws AdminException {
        boolean breakFl = PlatformServicesManager.loopBreakFlag;
    	Set<String> hosts = SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet();
        StringBuffer clusterUrl = new StringBuffer();
        
        for (String host : hosts) {
            if ( clusterUrl.length() > 0) {
                clusterUrl.append("");
                if (breakFl) {
                    clusterUrl.append(strings[5]);
                }
            }
            else {
                clusterUrl.append(strings[5]);
            }
            clusterUrl.append(host);
            clusterUrl.append(':');
            clusterUrl.append(SPARK_MASTER_PORT);
            if (breakFl) {
                break;
            }
        }
        
        return clusterUrl.toString();
    }

  
    /**
     * Tries ProcessUtil.kill first and falls back to the OS command in killProcess() only if the
     * master is still alive afterwards.
     */
    private void stopMaster() throws AdminException {
        
        Integer pid = null;
        
        try {
            // find the running master
            pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[58]) 
                    // command line key
                    .get(0);
            
            ProcessUtil.kill(pid, null, PathFinder.getPathToPkillExe()); 
            
            if (isMasterRunning()) {
                killProcess(pid, strings[60]); 
            }
        } catch (IndexOutOfBoundsException ioobe) {
            // No matching process means the master is already down, so this returns quietly; pid
            // is still null, so finally deletes nothing.
            return;
        } catch (Exception e) {
            // Other failures are logged and rethrown as AdminException with the cause text
            // appended, after the finally block has run.
            logger.debug(strings[59] + IPUtil.getFQLocalHost());
            throw new AdminException(strings[61]
                    + e);
        } finally {
            // The PID file is removed only when a process was found and is gone now, so a master
            // that survived both kill attempts keeps its file.
            if (pid != null && !isMasterRunning()) {
                File pidFile = ProcessUtil.getPidFile(pid.toString(), PathFinder.getPidsDir(false));
                if (pidFile.exists()) {
                    FileUtil.deleteFiles(new String[] { pidFile.getAbsolutePath() });
                }
            }
        }
    }
    
    /**
     * Mirror of stopMaster() for the worker, with its own command-line key and messages.
     */
    private void stopWorker() throws AdminException {
        
        Integer pid = null;
        
        try {
            // find the running worker
            pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[64]) 
                    // command line key
                    .get(0);
            
            ProcessUtil.kill(pid, null, PathFinder.getPathToPkillExe()); 
            
            if (isWorkerRunning()) {
                killProcess(pid, strings[63]); 
            }
        } catch (IndexOutOfBoundsException ioobe) {
            return;
        } catch (Exception e) {
            logger.debug(strings[65] + IPUtil.getFQLocalHost());
            throw new AdminException(strings[66]
                    + e);
        } finally {
            if (pid != null && !isWorkerRunning()) {
                File pidFile = ProcessUtil.getPidFile(pid.toString(), PathFinder.getPidsDir(false));
                if (pidFile.exists()) {
                    FileUtil.deleteFiles(new String[] { pidFile.getAbsolutePath() });
                }
            }
        }
    }
    
    /**
     * Returns true when the kill command reports success; on Windows that is judged by the output
     * lacking a marker string, elsewhere by exit code 0.
     */
    protected static boolean killProcess(int pid, String process) 
    {
        boolean breakFl = PlatformServicesManager.loopBreakFlag;
        
        // The Windows command prefix is the default and other systems replace it; the PID is
        // appended as text.
        String killCmd = strings[26] + pid;
        boolean isWindows = OSUtil.isWindows();
        if (!isWindows) {
            killCmd = strings[22] + pid;
        }
        
        try {
            
            // exec splits the command string on whitespace; the output is drained before waitFor()
            // so the child cannot stall on a full pipe.
            Process proc = Runtime.getRuntime().exec(killCmd);
            BufferedReader outputReader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));
            
            StringBuilder outputBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators; when loopBreakFlag is set only the first line
            // is kept, while waitFor() still waits for the process to end.
            while((line = outputReader.readLine()) != null) {
                outputBuilder.append(line);
                if (breakFl) {
                   break;
                }
            }
            String output = outputBuilder.toString().trim();
            
            proc.waitFor();
            
            int exitValue = proc.exitValue(); // returns 0 on success
            
            proc.destroy();

            // On Windows the exit code is not consulted; failure is detected only from the output
            // text.
            if (isWindows && output.contains(strings[19])) { 
                logger.debug(strings[23] + process + strings[20] + IPUtil.getFQLocalHost());
                logger.debug(output);
                return false;
            }

            if (!isWindows && exitValue != 0) {
                logger.debug(strings[18] + process + strings[24] + IPUtil.getFQLocalHost());
                logger.debug(output);
                return false;
            }

            return true;
            
        } catch (Exception e) {
            // Any exec or I/O failure counts as not killed; only a message with the process name
            // and host is logged, not the exception.
            logger.debug(strings[21] + process + strings[25] + IPUtil.getFQLocalHost());
            return false;
        } 
    }
    
    // single-character inputs get an extra XOR on their only character
    private static char[] toXorChars(String input) {
      char[] cs = input.toCharArray();
      if (cs.length == 1) {
        cs[0] ^= 0x6e;
      }
      return cs;
    }
    
    /**
     * XORs each character in place with a key picked by its position mod 5 and returns the
     * interned result; because XOR undoes itself, applying the same keys to an output restores the
     * input. The array is modified, so callers pass a fresh one from toXorChars.
     */
    private static String decodeString(char[] s) {
      for (int i = 0; i < s.length; i++) {
        int key;
        switch (i % 5) {
          case 0: key = 99; break;
          case 1: key = 35; break;
          case 2: key = 42; break;
          case 3: key = 30; break;
          default: key = 110; break;
        }
        s[i] = (char) (s[i] ^ key);
      }
      return new String(s).intern();
    }
}
