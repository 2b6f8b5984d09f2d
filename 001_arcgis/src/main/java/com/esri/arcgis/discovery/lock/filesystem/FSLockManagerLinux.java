package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ConcurrentHashMap;

public class FSLockManagerLinux {
	/** The name for file to store identifier for lock */
	public static final String LOCK_EXT = "";
	/** The name for file to store information for lock */
	public static final String INFO_EXT = "";

	private static final ConcurrentHashMap<String, FSLock> activeLocks;
	private static final ConcurrentHashMap<String, Object> pathMonitors;

	private static Logger logger;

	static private final String[] lockSuffixes;
	static {
		lockSuffixes = new String[]{decode("\013\054\176\055\145"), decode("\013\054\176\055\145"), decode("\013\051\177\050\141"), decode("\013\054\176\055\145")};
		activeLocks = new ConcurrentHashMap<>();
		pathMonitors = new ConcurrentHashMap<>();
		logger = null;
	}

	/**
	 * Decodes an encoded string constant.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 37;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 17;
					break;
				case 3:
					key = 78;
					break;
				default:
					key = 14;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Initialization of a logger used to log messages of FSLockManagerLinux.
	 *
	 * @param logger
	 */
	public static void initLogger(Logger logger) {
		FSLockManagerLinux.logger = logger;
	}

	/**
	 * Acquire a read (shared) lock on the lock file of the given path. This
	 * method tries to acquire the lock every second for at most given time.
	 * <p>
	 * When the given path represents a directory, the lock file is created
	 * inside the directory.
	 * </p>
	 *
	 * @param filename
	 * @param waitTimeMillis the maximum time (milliseconds) to wait for acquiring the lock
	 * @return the acquired lock or null if the lock had not acquired in given
	 * time.
	 * @throws Exception, waiting was interrupted or logging failed
	 */
	public static FSLock readLock(String filename, long waitTimeMillis) throws Exception {
		return readLock(filename, waitTimeMillis, false);
	}

	/**
	 * Acquire a read (shared) lock on the lock file of the given path. This
	 * method tries to acquire the lock every second for at most given time.
	 * <p>
	 * When the given path represents a directory, the lock file is created
	 * inside the directory.
	 * </p>
	 *
	 * @param filename
	 * @param waitTimeMillis  the maximum time (milliseconds) to wait for acquiring the lock
	 * @param bWriteLockInfo  whether to write the lock information of the acquired lock.
	 * @return the acquired lock or null if the lock had not acquired in given
	 * time.
	 * @throws Exception, waiting was interrupted or logging failed
	 */
	public static FSLock readLock(String filename, long waitTimeMillis, boolean bWriteLockInfo) throws Exception {
		long curTime = System.currentTimeMillis();
		long waitUntil = curTime + waitTimeMillis;
		FSLock lock;
		while ((lock = FSLockManagerLinux.tryReadLock(filename, bWriteLockInfo)) == null) {
			try {
				Thread.sleep(1000);
			} catch (Exception lEx) {
				throw(lEx);
			}
			curTime = System.currentTimeMillis();
			if (curTime >= waitUntil) {
				try {
					if (logger != null)
						logger.debug(CommonMessages.READ_LOCK_WAIT_TIME_EXPIRED.getMessage(filename, waitTimeMillis));
				} catch (Exception lEx) {
					throw(lEx);
				}
				break;
			}
		}

		return lock;
	}

	/**
	 * Acquire a write (exclusive) lock on the lock file of the given path.
	 * This method tries to acquire the lock every second for at most given
	 * time.
	 * <p>
	 * When the given path represents a directory, the lock file is created
	 * inside the directory.
	 * </p>
	 *
	 * @param filename
	 * @param waitTimeMillis
	 *            the maximum time (milliseconds) to wait for acquiring the lock
	 * @return the acquired lock or null if the lock had not acquired in given
	 *         time.
	 * @throws Exception
	 *             waiting was interrupted or logging failed
	 */
	public static FSLock writeLock(String filename, long waitTimeMillis) throws Exception {
		return writeLock(filename, waitTimeMillis, false);
	}

	/**
	 * Acquire a write (exclusive) lock on the lock file of the given path.
	 * This method tries to acquire the lock every second for at most given
	 * time.
	 * <p>
	 * When the given path represents a directory, the lock file is created
	 * inside the directory.
	 * </p>
	 *
	 * @param filename
	 * @param waitTimeMillis
	 *            the maximum time (milliseconds) to wait for acquiring the lock
	 * @param bWriteLockInfo
	 *            whether to write the lock information of the acquired lock.
	 * @return the acquired lock or null if the lock had not acquired in given
	 *         time.
	 * @throws Exception
	 *             waiting was interrupted or logging failed
	 */
	public static FSLock writeLock(String filename, long waitTimeMillis, boolean bWriteLockInfo) throws Exception {
		long curTime = System.currentTimeMillis();
		long waitUntil = curTime + waitTimeMillis;
		FSLock lock;
		while ((lock = FSLockManagerLinux.tryWriteLock(filename, bWriteLockInfo)) == null) {
			try {
				Thread.sleep(1000);
			} catch (Exception lEx) {
				throw(lEx);
			}
			curTime = System.currentTimeMillis();
			if (curTime >= waitUntil) {
				try {
					if (logger != null)
						logger.debug(CommonMessages.WRITE_LOCK_WAIT_TIME_EXPIRED.getMessage(filename, waitTimeMillis));
				} catch (Exception lEx) {
					throw(lEx);
				}
				break;
			}
		}
		return lock;
	}

	/**
	 * Tries to acquire a read (shared) lock at given path.
	 * <p>
	 * When the given path represents a directory, lock file is created inside
	 * the directory.
	 * </p>
	 *
	 * @param filename
	 * @return acquired lock or null if the lock can not be acquired.
	 */
	public static FSLock tryReadLock(String filename) {
		return tryReadLock(filename, false);
	}

	/**
	 * Tries to acquire a read (shared) lock at given path.
	 * <p>
	 * When the given path represents a directory, lock file is created inside
	 * the directory.
	 * </p>
	 *
	 * @param filename
	 * @param bWriteLockInfo
	 *            whether to write the lock information of the acquired lock.
	 * @return acquired lock or null if the lock can not be acquired.
	 */
	public static FSLock tryReadLock(String filename, boolean bWriteLockInfo) {
		FSLock lock = null;
		try {
			String filePath = lockFilePath(filename, lockSuffixes[1]);
			pathMonitors.putIfAbsent(filePath, new Object());
			synchronized (pathMonitors.get(filePath)) {
				FSLock held = activeLocks.get(filePath);
				if (held != null && held.isHeld()) {
					// a second stream would drop this process's lock when it is closed
					if (held.isWriteLock()) {
						return null;
					}
					held.addRef();
					return held;
				}
				final File lockFile = new File(filePath);
				lockFile.createNewFile();
				final FileInputStream fis = new FileInputStream(lockFile);
				try {
					final FileLock fileLock = fis.getChannel().tryLock(0, Long.MAX_VALUE, true);
					if (fileLock == null) {
						fis.close();
						return null; // file could be locked exclusively or in
						// another thread
					}

					lock = new FSLock(fis, fileLock, lockFile.getAbsolutePath(), false);
					activeLocks.put(filePath, lock);
				}
				catch (OverlappingFileLockException e) {
					// check for already acquired lock in same process
					lock = activeLocks.get(filePath);
					if (lock != null) {
						// use same process wide FileLock to be reentrant lock
						lock.addRef();
					}
				}
				try {
					if (lock != null) {
						activeLocks.putIfAbsent(filePath, lock);
						try {
							if (bWriteLockInfo) {
								FSLockManager.writeLockInfo(lockFile.getAbsoluteFile());
							}
						} catch (Exception lEx) {
							throw(lEx);
						}
					}
				}
				catch (OverlappingFileLockException err) {
					throw err;
				}
			}
		} catch (Exception ex) {
			return null;
		}
		return lock;
	}

	/**
	 * Tries to acquire a write (exclusive) lock at given path.
	 * <p>
	 * When the given path represents a directory, lock file is created inside
	 * the directory.
	 * </p>
	 *
	 * @param filename
	 * @return acquired lock or null if the lock can not be acquired.
	 */
	public static FSLock tryWriteLock(String filename) {
		return tryWriteLock(filename, false);
	}

	/**
	 * Tries to acquire a write (exclusive) lock at given path.
	 * <p>
	 * When the given path represents a directory, lock file is created inside
	 * the directory.
	 * </p>
	 *
	 * @param filename
	 * @param bWriteLockInfo
	 *            whether to write the lock information of the acquired lock.
	 * @return acquired lock or null if the lock can not be acquired.
	 */
	public static FSLock tryWriteLock(String filename, boolean bWriteLockInfo) {
		FSLock lock = null;
		try {
			String filePath = lockFilePath(filename, lockSuffixes[0]);
			pathMonitors.putIfAbsent(filePath, new Object());
			synchronized (pathMonitors.get(filePath)) {
				FSLock held = activeLocks.get(filePath);
				if (held != null && held.isHeld()) {
					return null; // held in this process
				}
				final File lockFile = new File(filePath);
				lockFile.createNewFile();
				final FileOutputStream fos = new FileOutputStream(lockFile);
				try {
					final FileLock fileLock = fos.getChannel().tryLock();
					if (fileLock == null) {
						fos.close();
						return null; // file could be locked exclusively
					}

					lock = new FSLock(fos, fileLock, lockFile.getAbsolutePath(), true);
					try {
						if (bWriteLockInfo) {
							FSLockManager.writeLockInfo(lockFile.getAbsoluteFile());
						}
					} catch (Exception lEx) {
						throw(lEx);
					}
					activeLocks.put(filePath, lock);
				} catch (Exception lEx) {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception lEx2) {
							throw(lEx2);
						}
					}
					return null;
				}
			}
		} catch (Exception ex) {
			return null;
		}
		return lock;
	}

	private static String lockFilePath(String lockPath, String lockExt) throws IOException {
		File path = new File(lockPath);
		try {
			if (path.isDirectory()) {
				return path.getCanonicalPath() + File.separator + lockExt;
			}
		}
		catch (IOException lEx) {
			throw lEx;
		}
		return path.getCanonicalPath() + lockExt;
	}

	/**
	 * If {@link Logger} is not null then log the conflict between a lock
	 * currently being acquired and the lock that is already acquired by the
	 * separate process.
	 *
	 * @param desiredLock
	 *            the path to the lock that is being acquired
	 * @param conflictingLock
	 *            the path to the lock that is already acquired by the separate
	 *            process
	 */
	public static void logLockConflictInfo(String desiredLock, String conflictingLock) {
		String fullLockInfoPath = null;
		String lockInfo = null;
		try {
			fullLockInfoPath = conflictingLock + lockSuffixes[3] + lockSuffixes[2];
			try {
				File lockInfoFile = new File(fullLockInfoPath);
				lockInfo = lockInfoFile.exists() ? FileUtil.readFileAsString(fullLockInfoPath) : "";
			} catch (Exception lEx) {
				throw(lEx);
			}
			try {
				if (logger != null) {
					logger.debug(CommonLogCode.LOCK_CONFLICT_INFO.params(desiredLock, lockInfo).message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		} catch (Exception lEx) {
		}
	}
}
