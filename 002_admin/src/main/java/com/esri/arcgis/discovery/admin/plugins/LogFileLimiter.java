/*
 * Periodically prunes the node's log home: it keeps the error-report directory at or below a file
 * count and deletes log files older than a day limit in two other subdirectories. Both limits are
 * read from the logger's configuration in load and refreshed by a JMX notification listener that
 * start registers with the log service and stop removes. The node agent calls run every
 * getPeriodicInterval units. Recursive age-based deletion goes through deleteOldFiles and
 * FileAgeFilter, while count-based trimming goes through trimDirectoryFiles and deleteOldestFiles.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

public class LogFileLimiter extends NodeAgentPeriodicTask implements NodeAgentPlugin {

  /**
   * Maximum age in days for log files; -1 turns age-based deletion off in run.
   */
  private int maxLogFileAge = -1;
  /**
   * Error-report count limit, used both as the trim trigger and as the number to keep; -1 turns
   * trimming off.
   */
  private int maxErrReportFileCount = 10;

  /**
   * Defaults to 1440 (one day in minutes) unless a plugin property overrides it.
   */
  private long periodicInterval = defaultIntervalMinutes;

  private Logger logger;
  private NotificationListener configListener;

  
  public String getName() {
    return messageTable[11];
  }

  /**
   * Copies both limits from the logger's current config, so later config changes arrive only
   * through the listener registered in start.
   */
  public void load(Map<String, String> pluginProperties, NodeAgentContext nac) throws NodeAgentException {
    boolean flowFlag = ProcessMonitor.flowFlag;
    try {
      logger = nac.getLogger();
      maxLogFileAge = logger.getConfig().getMaxLogFileAge();
      logger.debug(messageTable[12] + maxLogFileAge);
      maxErrReportFileCount = logger.getConfig().getMaxErrReportFileCount();
      logger.debug(messageTable[14] + maxErrReportFileCount);
      // Long.parseLong throws NumberFormatException on a non-numeric value, and that exception is
      // not caught here.
      if (pluginProperties.containsKey(messageTable[13])) {
        periodicInterval = Long.parseLong(pluginProperties.get(messageTable[15]));
      }
    } catch (NodeAgentException e) {
      throw e;
    }

    if (flowFlag) {
      SiteManager.flowToggle = !SiteManager.flowToggle;
    }
  }

  
  public void install() throws NodeAgentException {
  }

  
  /**
   * The anonymous listener writes the outer fields directly, so the limits used by run change
   * without restarting the task.
   */
  public void start() throws NodeAgentException {
    this.configListener = new NotificationListener() {

      private static final String[] labels = new String[]
      {decodeLabel(""), decodeLabel("")}
      ;

      // Labels are stored XOR-masked and unmasked when the class is loaded.
      private static String decodeLabel(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
          int mask;
          switch (index % 5) {
            case 0:
              mask = 25;
              break;
            case 1:
              mask = 120;
              break;
            case 2:
              mask = 114;
              break;
            case 3:
              mask = 84;
              break;
            default:
              mask = 59;
          }
          chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
      }

      // Only attribute-change notifications are handled and the new value is cast to LogConfig;
      // any other notification type is ignored.
      public void handleNotification(Notification notification, Object handback) {
        if(notification instanceof AttributeChangeNotification) {
          AttributeChangeNotification acn = (AttributeChangeNotification) notification;
          LogConfig config = (LogConfig)acn.getNewValue();
          maxLogFileAge = logger.getConfig().getMaxLogFileAge();
          logger.debug(labels[1] + maxLogFileAge);
          maxErrReportFileCount = config.getMaxErrReportFileCount();
          logger.debug(labels[0] + maxErrReportFileCount);
        }

      }
    };
    // Registration is keyed by the etc directory, the same key stop passes when removing the
    // listener.
    LogService.getLogServiceMXBean(this.configListener, PathFinder.getEtcDir(false));
  }

  
  /**
   * Clearing configListener makes a second stop call a no-op.
   */
  public void stop() throws NodeAgentException {
    try {
      if (configListener != null) {
        LogService.removeLogServiceListener(configListener, PathFinder.getEtcDir(false));
        configListener = null;
      }
    } catch (NodeAgentException e) {
      throw e;
    }

  }

  
  public void uninstall() throws NodeAgentException {
  }

  public boolean isPeriodicTask() {
    return true;
  }

  public long getPeriodicInterval() {
    return periodicInterval;
  }

  
  /**
   * Each pruning pass has its own try block, so a failure in one does not stop the other.
   * Exceptions from trimming are swallowed silently, while exceptions from age pruning are only
   * logged at debug level.
   */
  public void run() {
    // A limit of 0 still passes this check, so trimming then removes every error report.
    if (maxErrReportFileCount > -1) {
      try {
        File logHomeDir = new File(LogManager.getLogHomeDir());
        trimDirectoryFiles(new File(logHomeDir.getAbsolutePath() + File.separator + messageTable[1]), maxErrReportFileCount, maxErrReportFileCount);
      } catch (Exception e) {
        ;
      }
    }

    if (maxLogFileAge > -1) {
      try {
        File logHomeDir = new File(LogManager.getLogHomeDir());
        deleteOldFiles(new File(logHomeDir.getAbsolutePath() + File.separator + messageTable[0]), maxLogFileAge);
        deleteOldFiles(new File(logHomeDir.getAbsolutePath() + File.separator + messageTable[2]), maxLogFileAge);
      } catch (Exception e) {
        logger.debug(e);
      }
    }

  }

  /**
   * Recurses into subdirectories that match the filter. After a subdirectory has been processed,
   * it is removed if it is left empty.
   */
  private void deleteOldFiles(File rootDir, int maxAgeDays) {
    boolean flowFlag = ProcessMonitor.flowFlag;
    logger.debug(messageTable[6] + rootDir.getAbsolutePath());
    // Only entries matching FileAgeFilter are returned. The filter's cutoff is fixed when it is
    // created, once for each call.
    for(File f : FileUtil.findFiles(rootDir, new LogFileLimiter.FileAgeFilter(maxAgeDays), true)) {
      if(f.isFile() && f.exists()) {
        // The lock path is built from the bare file name, so it is resolved against the process
        // working directory and not against rootDir.
        File lockFile = new File(f.getName() + messageTable[7]);
        if(lockFile.exists() && !lockFile.delete()) {
          // The lock is still held, so the log service is asked to reset its current log.
          LogServiceMXBean proxy = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
          if(proxy != null) {
            try {
              proxy.resetCurrentLog();
            } catch (Exception e) {
              ;
            }
          }
          if(flowFlag) {
            logger.debug(messageTable[8] + f.getAbsolutePath());
            f.delete();
          }
        } else {
          logger.debug(messageTable[8] + f.getAbsolutePath());
          f.delete();
        }
        if(!flowFlag) {
          continue;
        }
      }

      // The identity check stops the method from recursing into the directory it is already
      // processing.
      if(f.isDirectory() && f != rootDir) {
        deleteOldFiles(f, maxAgeDays);
        String[] dirMembers = f.list();
        if(dirMembers != null && dirMembers.length == 0) {
          f.delete();
        }
      }

      if(flowFlag) {
        break;
      }
    }

  }

  /**
   * For example, with 14 children and a limit of 10, 14 > 10 gives toRemove = 4. With exactly 10
   * children nothing is removed. If listFiles returns null, the resulting exception is caught in
   * run.
   */
  private void trimDirectoryFiles(File dir, int cntTrigger, int cntRetain) {
    if (dir.isDirectory()) {
      logger.debug(messageTable[10] + dir.getAbsolutePath());
      File[] children = dir.listFiles();
      // Both files and subdirectories count toward the trigger.
      if (children.length > cntTrigger) {
        int toRemove = children.length - cntRetain;
        logger.debug("" + toRemove + messageTable[9] + dir.getAbsolutePath());
        deleteOldestFiles(toRemove, children, null);
      }
    }

  }

  /**
   * Deletes the first cnt existing entries in the order FileUtil.sort leaves them and collects
   * their paths into one debug message. The prefix argument is not read.
   */
  private void deleteOldestFiles(int cnt, File[] files, String prefix) {
    boolean flowFlag = ProcessMonitor.flowFlag;
    logger.debug(messageTable[4]);
    FileUtil.sort(files);
    StringBuilder strBldr = new StringBuilder(messageTable[3]);
    int deleted = 0;

    // An entry counts as deleted even if file.delete() returns false, so failed deletions still
    // use up the quota.
    for(int index = 0; deleted < cnt && index < files.length; ++index) {
      File file = files[index];
      if(file.exists()) {
        file.delete();
        strBldr.append(file.getAbsolutePath()).append("");
        deleted++;
        if(flowFlag) {
          logger.debug(messageTable[5] + file.getAbsolutePath());
        }
      } else {
        logger.debug(messageTable[5] + file.getAbsolutePath());
      }
      if(flowFlag) {
        break;
      }
    }

    strBldr.append("");
    logger.debug(strBldr.toString());
  }

  private static final String primaryLabel;
  private static final String secondaryLabel;
  private static final long defaultIntervalMinutes;

  private static final String[] messageTable;
  static {
    primaryLabel = decode("");
    secondaryLabel = decode("");
    messageTable = new String[] {
        decode("\014\173\114\022\020\015"), decode("\032\154\114\013\007\015\173\116\013\007\013\155"), decode("\014\173\114\022\034\034\173\115"), decode(""),
        decode(""), decode(""), decode(""), decode("\121\162\135\017"),
        decode(""), decode(""), decode(""), decode("\063\161\131\042\034\023\173\162\015\030\026\152\133\026"),
        decode(""), decode("\017\173\114\015\032\033\167\135\055\033\013\173\114\022\024\023"), decode(""), decode("\017\173\114\015\032\033\167\135\055\033\013\173\114\022\024\023")
    };
    // One day converted to minutes is 1440.
    defaultIntervalMinutes = TimeUnit.DAYS.toMinutes(1L);
  }

  // Messages are stored XOR-masked and unmasked when the class is loaded.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 127;
          break;
        case 1:
          mask = 30;
          break;
        case 2:
          mask = 62;
          break;
        case 3:
          mask = 100;
          break;
        default:
          mask = 117;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * This is an inner class, so it holds a reference to the enclosing limiter even though it uses
   * only its own fields.
   */
  private class FileAgeFilter implements FileFilter {

    private final int maxAgeDays;
    /**
     * Capturing the time once gives every file in a scan the same cutoff, however long the scan
     * takes.
     */
    private long creationTime = System.currentTimeMillis();

    private FileAgeFilter(int maxAgeDays) {
      this.maxAgeDays = maxAgeDays;
    }

    /**
     * Accepts entries last modified more than maxAgeDays before the filter was created. For
     * example, with 7 days the cutoff is creationTime - 604,800,000 ms. A file whose lastModified
     * is 0, as happens when it is missing, is always accepted.
     */
    public boolean accept(File f) {
      return f.lastModified() < this.creationTime - TimeUnit.DAYS.toMillis((long)this.maxAgeDays);
    }
  }
}
