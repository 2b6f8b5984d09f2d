/*
 * Keeps a per-id tag file under a container directory, holding a timestamp one second in the
 * future as decimal text. writeETag takes a filesystem write lock, writes the value with bounded
 * retries and always releases the lock. The read methods parse the file back to a long.
 * readETagWithRetries, areETagsEqual and eTagExists turn failures into -1 or false instead of
 * throwing. Debug logging happens only after setLogger has supplied a shared static logger.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class ETagUtil {
  /**
   * While null, logMessage and logErrorStack do nothing.
   */
  private static Logger logger = null;
  private static final String label = decode("");
  /**
   * readETagWithRetries makes at most this many read attempts, one right after another with no
   * delay.
   */
  private static final int MAX_READ_RETRIES = 10;
  /**
   * Attempt limit used by the two-argument writeETag.
   */
  private static final int DEFAULT_WRITE_RETRIES = 100;

  /**
   * File suffixes and log message parts
   */
  private static final String fileSuffixes[] = new String[] {
      decode("\011\164\070\117\041"),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("\011\164\070\117\041"),
      decode("\011\164\070\117\041"),
      decode("\011\164\070\117\041"),
      decode(""),
      decode("\011\164\070\117\041"),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
  };

  public ETagUtil() {
  }

  // Decodes an obfuscated string literal.
  private static String decode(String s) {
    // Each char is XORed with one of five keys picked by its index modulo 5, so index 7 uses the
    // key for case 2. Applying the method twice gives back the input, and the result is interned.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 39;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 76;
          break;
        case 3:
          key = 46;
          break;
        default:
          key = 70;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public static void setLogger(Logger newLogger) {
    logger = newLogger;
  }

  public static long writeETag(String containerDirectory, String imsId)
      throws Exception {
    return writeETag(containerDirectory, imsId, DEFAULT_WRITE_RETRIES);
  }

  public static long writeETag(String eTagFile) throws Exception {
    // The value is written through LockUtil rather than FSLockManager, and is returned only if
    // that call does not throw.
    long eTag = System.currentTimeMillis() + 1000l;
    com.esri.arcgis.discovery.lock.filesystem.LockUtil.lockAndWriteFile(String.valueOf(eTag),
        eTagFile + fileSuffixes[6]);
    return eTag;
  }

  public static long writeETag(String containerDirectory, String imsId,
      int maxWriteAttempts) throws Exception {
    FSLock fsLock = null;
    long eTag = 0;
    int numWriteAttempts = 1;
    try {
      // The tag is fixed before the lock is taken, so waiting for the lock or retrying does not
      // change the value written.
      eTag = System.currentTimeMillis() + 1000;
      // Ensure that a path separator is present at the
      // end of the containerDirectory.
      if (!containerDirectory.endsWith(File.separator)) {
        containerDirectory = containerDirectory + File.separator;
      }
      // Construct the final ETag file path
      containerDirectory = containerDirectory + imsId
          + fileSuffixes[9];
      // A null lock is treated as the store being in use, and the method fails without writing.
      fsLock = FSLockManager.writeLock(containerDirectory, 120000l);
      if (fsLock != null) {
        boolean retry = true;
        String eTagString = String.valueOf(eTag);
        // Attempts count from 1. With a limit of 100, a matching FileNotFoundException on attempt
        // 100 fails the check 100 <= 99 and is rethrown, so there are at most 100 writes. With a
        // limit below 1 the loop never runs, and the tag is logged and returned without being
        // written.
        while (retry && numWriteAttempts <= maxWriteAttempts) {
          try {
            FileUtil
                .writeStringToFile(containerDirectory,
                    eTagString, true);
            retry = false;
          } catch (FileNotFoundException fnfex) {
            // Retry the write while attempts remain and the
            // message matches; otherwise give up.
            if (fnfex.getMessage().contains(fileSuffixes[11])
                && (numWriteAttempts <= (maxWriteAttempts - 1))) {
              retry = true;
              numWriteAttempts = numWriteAttempts + 1;
            } else {
              throw fnfex;
            }
          }
        }
      } else {
        // Could not obtain the lock on the file.
        // Throw a meaningful exception.
        throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
      }
      logMessage(fileSuffixes[10] + containerDirectory
          + fileSuffixes[8] + numWriteAttempts
          + ThreadUtil.getStackTrace());
    } catch (Exception ex) {
      // Every failure, including the store-in-use exception, is logged with the attempt count and
      // then rethrown. The finally block still releases any lock that was acquired.
      logMessage(fileSuffixes[12] + containerDirectory
          + fileSuffixes[13] + numWriteAttempts
          + ex.getLocalizedMessage());
      logErrorStack(ex);
      throw ex;
    } finally {
      if (fsLock != null) {
        fsLock.release();
      }
    }
    return eTag;
  }

  public static void deleteETag(String containerDirectory, String imsId)
      throws Exception {
    try {
      // Construct the final ETag file path
      if (!containerDirectory.endsWith(File.separator)) {
        containerDirectory = containerDirectory + File.separator;
      }
      containerDirectory = containerDirectory + imsId
          + fileSuffixes[0];
      // Deletion goes through LockUtil, so it happens under the same file locking used for writes.
      com.esri.arcgis.discovery.lock.filesystem.LockUtil.lockAndDeleteFile(new File(containerDirectory));
      logMessage(fileSuffixes[4] + containerDirectory
          + fileSuffixes[3] + ThreadUtil.getStackTrace());
    } catch (Exception ex) {
      logMessage(fileSuffixes[1] + containerDirectory
          + fileSuffixes[2] + ex.getLocalizedMessage());
      logErrorStack(ex);
      throw ex;
    }
  }

  public static long readETag(String containerDirectory, String imsId)
      throws Exception {
    try {
      // Ensure that a path separator is present at the
      // end of the containerDirectory.
      if (!containerDirectory.endsWith(File.separator)) {
        containerDirectory = containerDirectory + File.separator;
      }
      String eTagString = FileUtil.readFileAsString(containerDirectory + imsId
          + fileSuffixes[7]);
      // Content that is not a decimal long throws NumberFormatException to the caller.
      return Long.parseLong(eTagString);
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Attempts to read the ETag from the filesystem, retrying on failure.
   * 
   * @param containerDirectory
   * @param imsId
   * @return a long for the ETag of the IMS, or -1 if it could not be read
   */
  public static long readETagWithRetries(String containerDirectory,
      String imsId) {
    // Stays -1 if all ten attempts fail. Catching Throwable means parse errors and missing files
    // are retried alike.
    long eTag = -1;
    int numRetries = 0;
    boolean retry = true;
    while (retry && numRetries < MAX_READ_RETRIES) {
      try {
        eTag = readETag(containerDirectory, imsId);
        retry = false;
      } catch (Throwable t) {
        numRetries = numRetries + 1;
      }
    }

    return eTag;
  }

  public static boolean areETagsEqual(String containerDirectory,
      String imsId, long eTag) {
    try {
      long eTagOnDisk = readETag(containerDirectory, imsId);
      // Any read or parse failure counts as not equal, so a missing file never matches a given
      // tag.
      if (eTagOnDisk != eTag) {
        return false;
      } else {
        return true;
      }
    } catch (Throwable ex) {
      return false;
    }
  }

  public static boolean eTagExists(String containerDirectory, String imsId) {
    // Starts true and becomes false when the file is missing or building the path throws, for
    // example on a null directory.
    boolean eTagExists = true;

    try {
      if (!containerDirectory.endsWith(File.separator)) {
        containerDirectory = containerDirectory + File.separator;
      }
      String eTagFileName = containerDirectory + imsId
          + fileSuffixes[5];
      File eTagFile = new File(eTagFileName);
      if (!eTagFile.exists()) {
        eTagExists = false;
      }
    } catch (Exception ex) {
      eTagExists = false;
    }

    return eTagExists;
  }

  /**
   * Log messages if it is configured
   * 
   * @param message
   *            Message to log
   */
  public static void logMessage(String message) {
    if (logger != null) {
      // Messages go out only at debug level.
      logger.debug(message);
    }
  }

  /**
   * Write exception error stack if a logger is configured.
   * 
   * @param t
   *            Error to be printed in error stack.
   */
  public static void logErrorStack(Throwable t) {
    if (logger != null) {
      logger.debug(t);
    }
  }
}
