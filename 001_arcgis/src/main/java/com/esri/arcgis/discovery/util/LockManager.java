/*
 * Provides advisory file locking between processes by creating lock files next to a target path
 * and taking java.nio FileLocks on them. readLock, writeLock and globalLock poll their try*
 * counterparts once per second until a lock is obtained or the wait time runs out, and return null
 * on timeout. Read and write attempts also try to delete a second file next to the target and give
 * up if it exists but cannot be deleted. The global lock writes host, process id and all-thread
 * stack traces to a side file, which logLockConflictInfo can read back into the debug log. The
 * logger is optional and is set through initLogger.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class LockManager {
	public static final String READ_LOCK_EXT = "";
	public static final String WRITE_LOCK_EXT = "";
	public static final String GLOBAL_LOCK_EXT = "";
	public static final String INFO_EXT = "";
	public static final String FGDB_RLOCK_EXT = "";

	public static void initLogger(Logger logger) {
		LockManager.logger = logger;
	}

	/**
	 * The timeout is only checked after a failed try and a one-second sleep. With waitTimeMillis
	 * 2500, tries run at about 0, 1000 and 2000 ms, and the method returns null at about 3000 ms
	 * without a fourth try. With 0 there is one try, then a sleep, then null.
	 */
	public static Lock readLock(String filename, long waitTimeMillis)
			throws Exception {
		long endtime = System.currentTimeMillis() + waitTimeMillis;
		Lock l = null;
		while ((l = tryReadLock(filename)) == null) {
			Thread.sleep(1000);
			if (System.currentTimeMillis() < endtime)
				continue;
			if (logger != null)
				logger.debug(CommonLogCode.LOCK_WAIT_TIME_EXPIRED.params(
						filename, Long.valueOf(waitTimeMillis)).message());
			return l;
		}
		return l;
	}

	/**
	 * Same polling and timeout rules as readLock, using tryWriteLock. A null result means the wait
	 * expired.
	 */
	public static Lock writeLock(String filename, long waitTimeMillis)
			throws Exception {
		long endtime = System.currentTimeMillis() + waitTimeMillis;
		Lock l = null;
		while ((l = tryWriteLock(filename)) == null) {
			Thread.sleep(1000);
			if (System.currentTimeMillis() < endtime)
				continue;
			if (logger != null)
				logger.debug(CommonLogCode.LOCK_WAIT_TIME_EXPIRED.params(
						filename, Long.valueOf(waitTimeMillis)).message());
			return l;
		}
		return l;
	}

	/**
	 * Same polling and timeout rules as readLock, using tryGlobalLock.
	 */
	public static Lock globalLock(String filename, long waitTimeMillis)
			throws Exception {
		long endtime = System.currentTimeMillis() + waitTimeMillis;
		Lock l = null;
		while ((l = tryGlobalLock(filename)) == null) {
			Thread.sleep(1000);
			if (System.currentTimeMillis() < endtime)
				continue;
			if (logger != null)
				logger.debug(CommonLogCode.LOCK_WAIT_TIME_EXPIRED.params(
						filename, Long.valueOf(waitTimeMillis)).message());
			return l;
		}
		return l;
	}

	public static Lock tryReadLock(String filename) {
		try {
			File f = null;
			// The lock file name is the target name plus entry 0 of lockSuffixes. It is created if
			// missing so that the input stream can open it.
			f = new File(appendSuffix(filename, lockSuffixes[0]));
			f.createNewFile();
			FileInputStream fis = new FileInputStream(f);
			FileLock fl = null;
			Lock l = null;
			try {
				// Shared lock over the whole range, so several readers in different processes can
				// hold it together. A null result means another process holds a conflicting lock.
				fl = fis.getChannel().tryLock(0L, Long.MAX_VALUE, true);
				if (fl == null) {
					fis.close();
					return null;
				}

				l = new Lock(fis, fl, f.getAbsolutePath());
			} catch (OverlappingFileLockException ofle) {
				l = new Lock(fis, null, f.getAbsolutePath());
			}
			// If this other file exists and cannot be deleted, the lock just taken is released,
			// the stream is closed and the lock file deleted. Returning null then makes the
			// polling loop retry.
			File otherLock = new File(appendSuffix(filename, lockSuffixes[1]));
			try {
				if (!otherLock.exists())
					return l;
				if (!otherLock.delete()) {
					if (fl != null) {
						fl.release();
						fis.close();
					}
					f.delete();
					return null;
				}
			} catch (OverlappingFileLockException ofle) {
				throw ofle;
			}
			return l;
		} catch (Exception e) {
		}
		// Any failure, including I/O errors, is reported as null, the same as contention, so
		// callers keep polling until their timeout.
		return null;
	}

	public static Lock tryWriteLock(String filename) {
		try {
			File f = null;
			// Uses entry 10 of lockSuffixes. FileOutputStream creates the file or truncates it.
			f = new File(appendSuffix(filename, lockSuffixes[10]));
			FileOutputStream fos = new FileOutputStream(f);
			FileLock fl = null;
			Lock l = null;
			try {
				// Exclusive lock. It is null when another process holds the file. An overlap
				// inside this JVM throws and also ends in null through the catch below.
				fl = fos.getChannel().tryLock();
				if (fl == null) {
					fos.close();
					return null;
				}

				l = new Lock(fos, fl, f.getAbsolutePath());
			} catch (Exception e) {
				if (fos != null)
					fos.close();
				return null;
			}
			// Uses entry 9 of lockSuffixes, with the same delete-or-abandon rule as tryReadLock.
			File otherLock = new File(appendSuffix(filename, lockSuffixes[9]));
			try {
				if (!otherLock.exists())
					return l;
				if (!otherLock.delete()) {
					if (fl != null) {
						fl.release();
						fos.close();
					}
					f.delete();
					return null;
				}
			} catch (Exception e) {
				throw e;
			}
			return l;
		} catch (Exception e) {
		}
		return null;
	}

	public static Lock tryGlobalLock(String filename) {
		FileOutputStream fos = null;
		try {
			// An existing global lock file is deleted first. If that delete fails, the attempt
			// returns null.
			File f = new File(appendSuffix(filename, lockSuffixes[2]));
			try {
				if ((f.exists()) && (!f.delete()))
					return null;
			} catch (Exception e) {
				throw e;
			}

			fos = new FileOutputStream(f);
			FileLock fl = fos.getChannel().tryLock();
			if (fl == null) {
				fos.close();
				return null;
			}
			Lock l = new Lock(fos, fl, f.getAbsolutePath());

			// Entries 3, 6 and 5 of lockSuffixes label the host name, process id and thread dump
			// lines in this record.
			String info = lockSuffixes[3]
					+ IPUtil.getFQLocalHost()
					+ "\n"
					+ lockSuffixes[6] + ProcessUtil.getProcessID() + "\n"
					+ lockSuffixes[5] + ThreadUtil.getStackTraceForAllThreads();

			FileUtil.writeStringToFile(f.getAbsoluteFile()
					+ lockSuffixes[4], info, true);
			return l;
		} catch (Exception e) {
			// Closing the stream also closes its channel, which releases any FileLock taken before
			// the failure. Close errors are only logged.
			try {
				if (fos != null)
					try {
						fos.close();
					} catch (IOException ioexc) {
						if (logger != null)
							logger.debug(ioexc);
					}
			} catch (OverlappingFileLockException olfle) {
				throw olfle;
			}
		}
		return null;
	}

	private static String appendSuffix(String f, String tok) {
		return f + tok;
	}

	/**
	 * Checks for a side file named with entry 7 and reads one named with entry 8, then logs the
	 * text together with desiredLock. Every exception is swallowed so that diagnostics never
	 * affect the caller.
	 */
	public static void logLockConflictInfo(String desiredLock, String conflictingLock) {
		try {
			String out = "";
			try {
				String curpath = conflictingLock;
				if (new File(curpath + lockSuffixes[7]).exists())
					out = FileUtil.readFileAsString(curpath
							+ lockSuffixes[8]);
			} catch (Exception e) {
				throw e;
			}
			try {
				if (logger != null)
					logger.debug(CommonLogCode.LOCK_CONFLICT_INFO.params(desiredLock,
							out).message());
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
		}
	}

	// Stored strings are XOR-masked with a repeating five-character key.
	private static String decodeObfuscatedString(String encoded) {
		// Each character's mask is picked by its index mod 5, so index 7 uses the case-2 mask. The
		// result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 28;
				break;
			case 1:
				mask = 73;
				break;
			case 2:
				mask = 120;
				break;
			case 3:
				mask = 1;
				break;
			default:
				mask = 65;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Methods index this array by position, so reordering it changes which lock, info and label
	 * strings each method uses.
	 */
	private static final String[] lockSuffixes = {
			decodeObfuscatedString("\062\045\027\142\052"),
			decodeObfuscatedString("\062\076\024\156\042\167"),
			decodeObfuscatedString("\062\056\024\156\042\167"),
			decodeObfuscatedString(""),
			decodeObfuscatedString("\062\040\026\147\056"),
			decodeObfuscatedString(""),
			decodeObfuscatedString(""),
			decodeObfuscatedString("\062\040\026\147\056"),
			decodeObfuscatedString("\062\040\026\147\056"),
			decodeObfuscatedString("\062\073\024\156\042\167"),
			decodeObfuscatedString("\062\045\027\142\052")
			 };
	/**
	 * Stays null until initLogger is called. Every logging call checks for null first.
	 */
	private static Logger logger = null;
}
