/*
 * Runs a JMX-exposed logging and statistics service. The constructor reads or creates a JSON log
 * config, installs a rotating file handler on a java.util.logging Logger, and, for the SERVER
 * type, sets up statistics collection. Callers, usually through the proxy from
 * getLogServiceMXBean, send messages to log and statistics to addStatistics. Statistics stay in
 * memory until a one-shot timer task writes them to a StatisticsStore at each interval boundary
 * and reschedules itself, and a second timer prunes old history once a day. configure rewrites the
 * config file, then either reinitializes or updates the config in place, and broadcasts an
 * attribute-change notification.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.Version;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.filesystem.LockUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/**
 * Extends NotificationBroadcasterSupport so that JMX listeners receive the config-change
 * notification sent by configure and the stop notification sent by stop.
 */
public class LogService extends NotificationBroadcasterSupport implements LogServiceMXBean {

    public final static String NOTIFY_STOP = "";
    /**
     * 2^20, used to turn the configured maximum log file size in megabytes into the byte limit
     * given to FileHandler; for example, 10 MB becomes 10485760 bytes.
     */
    private final static int BYTES_PER_MB = 1048576;
    public final static String LOG_CONFIG_FILE = "";
    private final static String LOG_FILE_SUFFIX;
    private final static String LOG_FILE_PREFIX;
    private final static String STATS_FILE_PREFIX;

    private String machineName = null;
    private LogConfig config = null;
    private Logger logger = null;
    /**
     * Stays -1 until the first initialize. After that, a non-null startupTimestamp stops later
     * reinitializations from resetting it, so the log file name keeps its original timestamp.
     */
    private long startupTime = -1;
    private String startupTimestamp = null;
    private String systemInfoFile = null;
    /**
     * Stamped on each notification sent by configure and stop, and incremented after use, so the
     * first notification carries 0.
     */
    private int sequenceNumber = 0;
    /**
     * Static, so the one connector is shared by every static client helper in this JVM. stop
     * clears it so that the next connectJmx opens a new connector.
     */
    private static JMXConnector jmxConnector;
    private boolean statsEnabled = false;
    /**
     * Holds the next sampling boundary. StatsFlushTask waits for it, flushes, then advances it and
     * schedules itself for the new boundary.
     */
    private IntervalTracker intervalTracker = new IntervalTracker();
    private StatisticsStore statisticsStore = null;
    private Timer flushTimer = null;
    private Timer historyTimer = null;
    /**
     * Collects statistics between flushes. flushStatistics writes its contents and then resets it.
     */
    private StatisticsAccumulator statisticsAccumulator = new StatisticsAccumulator();
    private String logConfigPath = null;
    private String defaultLogDir = null;
    private String defaultStatsDir = null;
    private LogServiceType serviceType = null;
    /**
     * Strings are referenced by fixed index throughout the class, so each index must keep matching
     * its position in the array decoded in the static block.
     */
    private final static String[] lookup;
    private final static String[] FLUSH_TASK_MESSAGES;
    private final static String[] CLEANUP_TASK_MESSAGES;

    static {
        LOG_FILE_PREFIX = decode("", 49, 72, 74, 41, 51);
        LOG_FILE_SUFFIX = decode("", 49, 72, 74, 41, 51);
        STATS_FILE_PREFIX = decode("", 49, 72, 74, 41, 51);
        // decodeAll keeps element order, so inserting or removing an entry in this array shifts
        // every later lookup index used below.
        lookup = decodeAll(new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "\013\074\063\131\126\014\004\045\116\140\124\072\074\100\120\124", "", "", "", "",
                "", "", "", "\102\055\070\137\126\103\145\157\132\036\024\073\147\014\003\003\054\144\014\026\126\146\046\106\124", "\102\055\070\137\126\103", "", "", "", "", "",
                "\101\047\070\135\122\135", "\101\047\070\135\122\135\145\157\132\036\024\073\147\014\003\003\054\144\014\026\126\146\046\106\124", "\120\072\051\116\132\102\146\072\106\101\105\051\046", "\110\061\063\120\176\174\054\056\007\173\171\045\047\132\100", "\120\072\051\116\132\102\146\071\114\101\107\055\070", "", "", "\024\057\144\105\134\126", "\144\034\014\004\013", "",
                "\102\074\045\133\126", "\102\074\045\133\126", "\102\074\045\133\126"}, 49, 72, 74, 41, 51);
        // Each message array uses its own five-value key, and its entries are read by index in the
        // timer tasks.
        FLUSH_TASK_MESSAGES = decodeAll(new String[]{"", "", ""}, 45, 6, 98, 27, 47);
        CLEANUP_TASK_MESSAGES = decodeAll(new String[]{"", "", ""}, 122, 17, 111, 74, 77);
    }

    // Strings are kept XOR-encoded with a five-value repeating key and decoded once at class load.
    private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
        char[] chars = encoded.toCharArray();
        // The key is picked by position modulo 5. For example, the character at index 7 uses key2,
        // since 7 % 5 = 2.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = key0;
                    break;
                case 1:
                    key = key1;
                    break;
                case 2:
                    key = key2;
                    break;
                case 3:
                    key = key3;
                    break;
                default:
                    key = key4;
                    break;
            }
            // XOR is its own inverse, so running decode again with the same five keys restores the
            // input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Applies decode with the same five keys to each element and returns a new array in the same
     * order.
     */
    private static String[] decodeAll(String[] encoded, int key0, int key1, int key2, int key3, int key4) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i], key0, key1, key2, key3, key4);
        }
        return decoded;
    }

    @Override
    public void configure(LogConfig newConfig) {
        try {
            // The previous config is kept both for the comparisons below and as the old value in
            // the notification.
            LogConfig oldConfig = config;
            // The new config is written to the file first, under the lock, because initialize
            // rereads the config from that file rather than from newConfig.
            LockUtil.lockAndWriteFile(newConfig.toJSON().toString(2), logConfigPath);
            // A full reinitialize builds a new file handler, statistics store and timers. It runs
            // when the log directory or file size changes, or, for SERVER, when the error report
            // count changes, the stored machine name differs from the current host name, or the
            // statistics settings differ.
            if (!oldConfig.getLogDir().equalsIgnoreCase(newConfig.getLogDir())
                    || oldConfig.getMaxLogFileSize() != newConfig.getMaxLogFileSize()
                    || (serviceType == LogServiceType.SERVER && (oldConfig.getMaxErrReportFileCount() != newConfig.getMaxErrReportFileCount()
                            || !machineName.equalsIgnoreCase(IPUtil.getFQLocalHost()) || statConfigChanged(newConfig, oldConfig)))) {
                initialize();
            } else {
                // Otherwise only in-place updates happen. config is replaced by newConfig only
                // when the level, the maximum file age or, for SERVER, the metering flag differs.
                // A level change is also applied to the logger at once.
                if (oldConfig.getLogLevel() != newConfig.getLogLevel()) {
                    logger.setLevel(toJavaLevel(newConfig.getLogLevel()));
                    config = newConfig;
                }
                if (oldConfig.getMaxLogFileAge() != newConfig.getMaxLogFileAge()) {
                    config = newConfig;
                }
                if (serviceType == LogServiceType.SERVER
                        && oldConfig.isUsageMeteringEnabled() != newConfig.isUsageMeteringEnabled()) {
                    config = newConfig;
                }
            }

            // When license info first appears, the system info file is rewritten so that it gains
            // the license section.
            if (oldConfig.getLicenseInfo() == null && newConfig != null) {
                if (newConfig.getLicenseInfo() != null) {
                    writeSystemInfo();
                }
            }
            // The notification carries oldConfig and whatever config holds at this point, after
            // the branches above.
            sendNotification(new AttributeChangeNotification(this, sequenceNumber++, System.currentTimeMillis(), lookup[35], lookup[36], lookup[37], oldConfig, config));
        } catch (Exception e) {
            // Any failure, including the config file write, reaches the caller unchecked, so it
            // also surfaces through the JMX proxy.
            throw new RuntimeException(e);
        }
    }

    private boolean statConfigChanged(LogConfig newConfig, LogConfig oldConfig) {
        // Returns true only when the new stat config is non-null and the old one is null or
        // unequal. A new stat config of null never counts as a change.
        if (newConfig.getStatConfig() != null) {
            StatConfig oldStatConfig = oldConfig.getStatConfig();
            if (oldStatConfig == null) {
                return true;
            } else if (!newConfig.getStatConfig().equals(oldStatConfig)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public LogConfig getConfiguration() {
        return config;
    }

    @Override
    public long getStartupTime() {
        return startupTime;
    }

    @Override
    public Level log(LogMessage logMessage) {
        java.util.logging.Level javaLevel = toJavaLevel(logMessage.getLevel());
        // Filtering happens here, before the record is built, so messages below the logger level
        // skip setMachine and toString.
        if (logger.isLoggable(javaLevel)) {
            logMessage.setMachine(machineName);
            logger.log(new LogRecord(javaLevel, logMessage.toString()));
        }
        // Returns the configured threshold so that the caller learns the current level.
        return config.getLogLevel();
    }

    @Override
    public void stop() {
        Object runtimeInstanceName = null;
        try {
            // The notification source is the MBean ObjectName. If that name cannot be built, this
            // instance is the source instead.
            runtimeInstanceName = getMBeanName();
        } catch (MalformedObjectNameException e) {
            runtimeInstanceName = this;
        }
        sendNotification(new Notification(lookup[32], runtimeInstanceName, sequenceNumber++));
        // Once the handlers are closed, and with parent handlers disabled in initialize, logged
        // records reach no output until a handler is added again.
        closeHandlers();
        jmxConnector = null;
    }

    @Override
    public void resetCurrentLog() throws Exception {
        // The file is reopened with append false, which first deletes the files that
        // addFileHandler matches for this log's name. The same startupTimestamp keeps the path
        // unchanged.
        closeHandlers();
        switch (serviceType) {
            case SERVER:
                addFileHandler(getServerLogPath(startupTimestamp), false);
                break;
            case PORTAL:
                addFileHandler(getPortalLogPath(startupTimestamp), false);
                break;
        }
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        String[] types = {lookup[38]};
        String name = AttributeChangeNotification.class.getName();
        String description = lookup[39];
        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
        return new MBeanNotificationInfo[]{info};
    }

    @Override
    public synchronized void addStatistics(List<ServiceStatistics> stats) {
        // Holds the instance lock for the whole batch, so flushStatistics, which uses the same
        // lock, cannot run partway through it.
        for (ServiceStatistics stat : stats) {
            addStats(stat);
        }

    }

    public void addStats(ServiceStatistics sStats) {
        // Takes no lock of its own; only callers going through addStatistics are serialized with
        // flushes.
        statisticsAccumulator.addStats(sStats);
    }

    public static LogServiceMXBean getLogServiceMXBean(String etcDir) {
        return getLogServiceMXBean(null, etcDir);
    }

    public static LogServiceMXBean getLogServiceMXBean(NotificationListener listener, String etcDir) {
        // Builds an MXBean proxy over the shared connector. A listener, if given, is registered
        // for both MBean notifications and connection notifications.
        try {
            MBeanServerConnection mbsc = connectJmx(etcDir);
            ObjectName mbeanName = getMBeanName();
            LogServiceMXBean logService = JMX.newMXBeanProxy(mbsc, mbeanName, LogServiceMXBean.class);
            if (listener != null) {
                mbsc.addNotificationListener(mbeanName, listener, null, null);
                jmxConnector.addConnectionNotificationListener(listener, null, null);
            }
            logService.getStartupTime(); //simple sanity check to ensure connectivity. Otherwise, we may not detect an error until later.
            return logService;
        } catch (Exception e) {
            // Any failure, including a failed connectivity check, gives null rather than an
            // exception, so callers must check for null.
            return null;
        }
    }

    public static void removeLogServiceListener(NotificationListener listener, String etcDir) {
        try {
            MBeanServerConnection mbsc = connectJmx(etcDir);
            ObjectName mbeanName = getMBeanName();
            // Only the MBean notification listener is removed here, and any exception is ignored.
            mbsc.removeNotificationListener(mbeanName, listener);
        } catch (Exception e) {
        }
    }

    private static ObjectName getMBeanName() throws MalformedObjectNameException {
        // The name is the class name plus a fixed suffix. stop and the client helpers both call
        // this, so they refer to the same MBean.
        return new ObjectName(new StringBuilder(LogService.class.getName()).append(lookup[25]).toString());
    }

    private static MBeanServerConnection connectJmx(String etcDir) throws Exception {

        // The connector is created lazily on first use and reused afterwards.
        if (jmxConnector == null) {
            jmxConnector = JMXServerController.getJMXConnector(etcDir);
        }
        if (jmxConnector == null) {
            throw new Exception(CommonLogCode.JMX_CONNECTION_FAILED.message());
        }
        try {
            return jmxConnector.getMBeanServerConnection();
        } catch (IOException ex) {
            jmxConnector = JMXServerController.getJMXConnector(etcDir);
            return jmxConnector.getMBeanServerConnection();
        }
    }

    public LogService(String logConfigFile, String defaultLogDir, String defaultStatsDir, String machName, LogServiceType serviceType) {
        //The parent constructor will use a thread pool to dispatch notifications.
        super(Executors.newCachedThreadPool());
        // Only the config file and the default log directory are required. defaultStatsDir and
        // machName may be null, and a null machName is resolved to the host name in initialize.
        Args.checkForNull(lookup[30], logConfigFile);
        Args.checkForNull(lookup[31], defaultLogDir);
        logConfigPath = logConfigFile;
        this.defaultLogDir = defaultLogDir;
        this.defaultStatsDir = defaultStatsDir;
        machineName = machName;
        this.serviceType = serviceType;
        // Runs last because it reads every field set above.
        initialize();
    }

    private void closeHandlers() {
        // Iterates over the array returned by getHandlers, so removing handlers from the logger
        // during the loop does not disturb the iteration.
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
            handler.close();
        }
    }

    @Override
    public String getStartupTimestamp() {
        return startupTimestamp;
    }

    private java.util.logging.Level toJavaLevel(Level level) {
        //make sure levels defined in Level have a mapping here.
        switch (level) {
            case SEVERE:
                return java.util.logging.Level.SEVERE;
            case WARNING:
                return java.util.logging.Level.WARNING;
            case INFO:
                return java.util.logging.Level.INFO;
            case FINE:
                return java.util.logging.Level.FINE;
            case VERBOSE:
                return java.util.logging.Level.FINER;
            case DEBUG:
                return java.util.logging.Level.FINEST;
            case OFF:
                return java.util.logging.Level.OFF;
            default:
                return java.util.logging.Level.WARNING;
        }
    }

    /**
     * Synchronized with flushStatistics and addStatistics, so a reconfiguration does not
     * interleave with a statistics flush or batch.
     */
    private synchronized void initialize() {
        try {
            if (machineName == null) {
                machineName = IPUtil.getFQLocalHost();
            }
            // A null result means no config is stored yet. The defaults are then written back, so
            // the file exists for later configure calls.
            String content = LockUtil.lockAndReadFileAsString(logConfigPath);
            if (content != null) {
                config = LogConfig.fromJSONString(content);
            } else {
                config = new LogConfig();
                config.setLogDir(defaultLogDir);
                LockUtil.lockAndWriteFile(config.toJSON().toString(2), logConfigPath);
            }

            // Set only on the first run, so reinitialization keeps appending to the same
            // timestamped log file.
            if (startupTimestamp == null) {
                startupTime = System.currentTimeMillis();
                startupTimestamp = new SimpleDateFormat(lookup[43]).format(new Date());
            }
            String pathToUse = "";
            switch (serviceType) {
                case SERVER:
                    // Logger.getLogger returns the same named logger each time, so closeHandlers
                    // below removes the handlers left by an earlier initialize.
                    logger = Logger.getLogger(lookup[44]);
                    pathToUse = getServerLogPath(startupTimestamp);
                    break;
                case PORTAL:
                    logger = Logger.getLogger(lookup[42]);
                    pathToUse = getPortalLogPath(startupTimestamp);
                    break;
            }

            closeHandlers();
            // Keeps records out of the parent handlers, so they are written only to the file
            // handler added below.
            logger.setUseParentHandlers(false);

            logger.setLevel(toJavaLevel(config.getLogLevel()));

            // Append true lets a reinitialization continue the existing file instead of truncating
            // it.
            addFileHandler(pathToUse, true);

            if (serviceType == LogServiceType.SERVER) {
                configureStatistics(config.getStatConfig());
            }

            writeSystemInfo();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void configureStatistics(StatConfig statConfig) throws Exception {
        if (statConfig == null) {
            // With no stat config, defaults rooted at defaultStatsDir are used.
            statConfig = StatConfig.defaultStatConfig(defaultStatsDir);
        }

        try {

            statsEnabled = statConfig.getStatsEnabled();
            // The sampling interval from the config is read as minutes.
            intervalTracker.setInterval(statConfig.getSamplingInterval(), TimeUnit.MINUTES);
            // The store is created only on the first call. Later calls replace it only in the
            // directory-change branch below.
            if (statisticsStore == null) {
                statisticsStore = new StatisticsStore(statConfig.getStatisticsDir() + File.separator + lookup[51]);
            }
            if (statConfig.getStatisticsDir() != null
                    && !(statConfig.getStatisticsDir() + File.separator + lookup[52]).equals(statisticsStore.getPath())) {
                //Flush the current stats to the current store
                flushStatistics();
                //Create a new store pointing to the new dir path
                statisticsStore = new StatisticsStore(statConfig.getStatisticsDir() + File.separator + lookup[50]);
            }
        } catch (Exception e) {
            throw e;
        }
        LogMessage logMessage = new LogMessage();
        try {
            logMessage.setMessage(lookup[49]);
            logMessage.setLevel(Level.DEBUG);
            logMessage.setCode(9999L);
            log(logMessage);
            // The flush chain is restarted even when statistics are disabled, but history cleanup
            // is scheduled only when they are enabled.
            scheduleStatsFlush();
            if (statsEnabled) {
                scheduleHistoryCleanup(statConfig);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    public synchronized void flushStatistics() {
        if (statisticsStore != null) {
            // Entries are labelled with the upcoming interval time and passed as a new ArrayList,
            // and the accumulator is reset only after the write returns.
            statisticsStore.getWriter().write(intervalTracker.getNextIntervalTime(), new ArrayList(statisticsAccumulator.getStatistics()));
            statisticsAccumulator.resetStatistics();
        }
    }

    private void scheduleHistoryCleanup(StatConfig statConfig) {
        // Any existing cleanup timer is cancelled first, so a reconfiguration never leaves two
        // cleanup chains running. This happens even when the new maxHistory turns cleanup off.
        if (historyTimer != null) {
            historyTimer.cancel();
            historyTimer = null;
        }
        // A maxHistory of zero or less disables cleanup and only logs a debug message.
        if (statConfig.getMaxHistory() > 0) {
            LogMessage logMessage = new LogMessage();
            logMessage.setMessage(lookup[27] + statConfig.getMaxHistory() + lookup[28]);
            logMessage.setLevel(Level.DEBUG);
            logMessage.setCode(9999L);
            log(logMessage);
            historyTimer = new Timer(lookup[26]);
            Calendar time = Calendar.getInstance();
            // The first cleanup runs two minutes from now. Each run then schedules the next one
            // itself.
            time.add(Calendar.MINUTE, 2);
            historyTimer.schedule(new HistoryCleanupTask(statConfig.getMaxHistory()), time.getTime());
        } else {
            LogMessage logMessage = new LogMessage();
            logMessage.setMessage(lookup[29]);
            logMessage.setLevel(Level.DEBUG);
            logMessage.setCode(9999L);
            log(logMessage);
        }
    }

    private void scheduleStatsFlush() {
        // The previous flush timer is cancelled, so only one flush chain exists after
        // reconfiguration.
        if (flushTimer != null) {
            flushTimer.cancel();
            flushTimer = null;
        }
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(intervalTracker.getNextIntervalTime());
        LogMessage logMessage = new LogMessage();
        logMessage.setMessage(lookup[45] + intervalTracker.getNextIntervalTime());
        logMessage.setLevel(Level.DEBUG);
        logMessage.setCode(9999L);
        log(logMessage);
        //We do it this way rather than AtFixedRate because we want to anchor the schedule to specific times. 
        flushTimer = new Timer(lookup[46]);
        // This is a one-shot task at the next boundary. Each StatsFlushTask schedules its
        // successor on this same timer.
        flushTimer.schedule(new StatsFlushTask(), time.getTime());
    }

    private String getServerLogPath(String timeStamp) {
        // The log directory is joined to machineName with no separator, so it is expected to end
        // with one, as in "/logs/" + "host1". mkdirs creates any missing levels.
        String path = config.getLogDir() + machineName + File.separator + lookup[34];
        new File(path).mkdirs();
        // The name is formatted from the startup timestamp, the process ID and 0.
        return path + File.separator + String.format(lookup[33], timeStamp, ProcessUtil.getProcessID(), 0);
    }

    private String getPortalLogPath(String timeStamp) {
        String path = config.getLogDir() + machineName + File.separator + lookup[40];
        new File(path).mkdirs();
        return path + File.separator + String.format(lookup[41], timeStamp, ProcessUtil.getProcessID(), 0);
    }

    private void addFileHandler(String pathToUse, boolean append) throws IOException, UnsupportedEncodingException {
        // When not appending, files in the log's directory that FileUtil.findFiles matches against
        // the stripped file name are deleted before the handler opens.
        if (!append) {
            int sepInd = pathToUse.lastIndexOf(File.separator);
            List<File> previous = FileUtil.findFiles(new File(pathToUse.substring(0, sepInd)), pathToUse.substring(sepInd + 1).replace(lookup[47], ""));
            for (File f : previous) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        // FileHandler rotates across up to 1000 files, each capped at the configured size in
        // bytes.
        FileHandler fh = new FileHandler(pathToUse, config.getMaxLogFileSize() * BYTES_PER_MB, 1000, append);
        fh.setFormatter(new AGSFormatter());
        fh.setEncoding(lookup[48]);
        logger.addHandler(fh);
    }

    private void writeSystemInfo() {
        // The file is deleted and rewritten from scratch each time, so it reflects only the
        // current config.
        FileWriter fw = null;
        try {
            systemInfoFile = config.getLogDir() + machineName + File.separator + lookup[21];
            File f = new File(systemInfoFile);
            if (f.exists()) {
                f.delete();
            }
            fw = new FileWriter(f);
            switch (serviceType) {
                case SERVER:
                    fw.write(lookup[17]);
                    fw.write(lookup[18] + new Date(startupTime).toString() + "\n");
                    fw.write(String.format(lookup[10], lookup[0], Version.BUILD));
                    break;
                case PORTAL:
                    fw.write(lookup[22]);
                    fw.write(lookup[7] + new Date(startupTime).toString() + "\n");
                    break;
            }

            // The three system properties read here fill the format string at lookup index 1.
            fw.write(String.format(lookup[1], System.getProperty(lookup[9]), System.getProperty(lookup[13]), System.getProperty(lookup[11])));
            fw.write(lookup[2] + Runtime.getRuntime().availableProcessors() + "\n");
            fw.write(lookup[3] + Runtime.getRuntime().maxMemory() + "\n");
            // The license section is written only when license info is present, and the product
            // line only when the product object is found.
            if (config.getLicenseInfo() != null) {
                fw.write(lookup[14]);
                JSONObject optobj = new JSONObject(config.getLicenseInfo());
                JSONObject productInfo = optobj.optJSONObject(lookup[16]);
                if (productInfo != null) {
                    String productName = productInfo.optString(lookup[15]);
                    String productVersion = productInfo.optString(lookup[19]);
                    String licensedTill = productInfo.optString(lookup[6]);
                    fw.write(String.format(lookup[20], productName, productVersion, licensedTill));
                }

            }

            // Only SERVER writes a statistics section. It writes a different fixed line when no
            // stat config exists.
            if (serviceType == LogServiceType.SERVER) {
                if (config.getStatConfig() != null) {
                    fw.write(lookup[8]);
                    StatConfig statConfig = config.getStatConfig();
                    fw.write(lookup[12] + statConfig.getStatsEnabled() + "\n");
                    fw.write(lookup[24] + statConfig.getSamplingInterval() + "\n");
                    fw.write(lookup[5] + statConfig.getMaxHistory() + "\n");
                } else {
                    fw.write(lookup[23]);
                }
            }
            fw.write(lookup[4]);
        } catch (IOException e) {
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A one-shot task that schedules its own next run on historyTimer, forming a daily chain.
     */
    private class HistoryCleanupTask extends TimerTask {
        private int maxHistory;

        public HistoryCleanupTask(int maxHistory) {
            super();
            this.maxHistory = maxHistory;
        }

        @Override
        public void run() {
            try {
                LogMessage logMessage = new LogMessage();
                logMessage.setMessage(CLEANUP_TASK_MESSAGES[2]);
                logMessage.setLevel(Level.DEBUG);
                logMessage.setCode(9999L);
                log(logMessage);
                // Deletes stored statistics older than maxHistory for the current host name. A
                // failure is logged at DEBUG and does not stop the rescheduling below.
                statisticsStore.getCompactorFor(IPUtil.getFQLocalHost()).deleteOlderThan(maxHistory);
            } catch (Exception e) {
                LogMessage logMessage = new LogMessage();
                logMessage.setMessage(CLEANUP_TASK_MESSAGES[0] + e.getMessage());
                logMessage.setLevel(Level.DEBUG);
                logMessage.setCode(9999L);
                log(logMessage);
            }
            Calendar nextCleanupTime = nextCleanupTime();

            LogMessage logMessage2 = new LogMessage();
            logMessage2.setMessage(CLEANUP_TASK_MESSAGES[1] + new SimpleDateFormat().format(nextCleanupTime.getTime()));
            logMessage2.setLevel(Level.DEBUG);
            logMessage2.setCode(9999L);
            log(logMessage2);
            historyTimer.schedule(new HistoryCleanupTask(maxHistory), nextCleanupTime.getTime());
        }

        private Calendar nextCleanupTime() {
            // For example, a run at 14:30 on day 10 sets the time to 00:05 on day 10, then adds a
            // day to give 00:05 on day 11. Seconds and milliseconds keep their current values.
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, 0);
            time.set(Calendar.MINUTE, 5);
            time.add(Calendar.DAY_OF_MONTH, 1);
            return time;
        }
    }

    private class StatsFlushTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Polls in 10 ms steps until the clock reaches the boundary, so a flush never
                // happens before the interval ends.
                while (System.currentTimeMillis() < intervalTracker.getNextIntervalTime()) {
                    Thread.sleep(10);
                }
                flushStatistics();
            } catch (Exception e) {
                LogMessage logMessage = new LogMessage();
                logMessage.setMessage(FLUSH_TASK_MESSAGES[1] + e.getMessage());
                logMessage.setLevel(Level.DEBUG);
                logMessage.setCode(9999L);
                log(logMessage);
            }
            // Advances even when the flush failed, so the schedule keeps moving to later
            // boundaries.
            intervalTracker.advanceIntervalTime();
            try {
                LogMessage logMessage = new LogMessage();
                logMessage.setMessage(FLUSH_TASK_MESSAGES[0] + intervalTracker.getNextIntervalTime());
                logMessage.setLevel(Level.DEBUG);
                logMessage.setCode(9999L);
                log(logMessage);
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(intervalTracker.getNextIntervalTime());
                // Schedules the next one-shot flush. If this fails, the failure is only logged and
                // no further flush is scheduled.
                flushTimer.schedule(new StatsFlushTask(), time.getTime());
            } catch (Exception e) {
                LogMessage logMessage = new LogMessage();
                logMessage.setMessage(FLUSH_TASK_MESSAGES[2] + e.getMessage());
                logMessage.setLevel(Level.DEBUG);
                logMessage.setCode(9999L);
                log(logMessage);
            }
        }
    }
}
