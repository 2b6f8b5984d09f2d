/*
 * Runs single file operations while holding a LockManager lock on the file's path. Each method
 * waits up to 60 seconds for the lock and throws an Exception with the STORE_IN_USE_ERR message if
 * it does not get one. It then does one read or write through XMLUtil, FileUtil, ImageIO or Java
 * serialization, and releases the lock in a finally block even when the I/O throws. The XML,
 * string, byte and object readers return null for a missing file before locking and use a shared
 * read lock. The writers, the delete method and the image reader use an exclusive write lock.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Document;

public class LockUtil {
	/**
	 * 60000 ms with LockManager's one-second polling gives about 60 attempts before
	 * STORE_IN_USE_ERR is thrown.
	 */
	private static final long defaultLockWaitMillis = 60000L;

	/**
	 * A missing file gives null rather than an error. The existence check runs before locking, so
	 * the file can change between the check and the read.
	 */
	public static Document lockAndReadXMLDocument(String filepath)
			throws Exception {
		Lock l = null;
		try {
			if (!new File(filepath).exists()) {
				return null;
			}
			// The lock is taken on lock files next to filepath, not on filepath itself. Every
			// method here needs that same path form to exclude the others.
			l = LockManager.readLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}

			return XMLUtil.openXMLDocument(filepath);
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Same lock and null-on-missing rules as lockAndReadXMLDocument, returning the text through
	 * FileUtil.
	 */
	public static String lockAndReadFileAsString(String filepath)
			throws Exception {
		Lock l = null;
		try {
			if (!new File(filepath).exists()) {
				return null;
			}
			l = LockManager.readLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}

			return FileUtil.readFileAsString(filepath);
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Same lock and null-on-missing rules as lockAndReadXMLDocument, returning the raw bytes.
	 */
	public static byte[] lockAndReadFileAsBytes(String filepath)
			throws Exception {
		Lock l = null;
		try {
			if (!new File(filepath).exists()) {
				return null;
			}
			l = LockManager.readLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}

			return FileUtil.readFileAsBytes(filepath);
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * There is no existence check because the write may create the file. A write lock that times
	 * out becomes an exception.
	 */
	public static void lockAndWriteXMLDocument(Document document, String filepath)
			throws Exception {
		Lock l = null;
		try {
			l = LockManager.writeLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}
			XMLUtil.writeXMLDocument(document, filepath);
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Replaces the file contents with the string while the write lock is held.
	 */
	public static void lockAndWriteFile(String document, String filepath)
			throws Exception {
		Lock l = null;
		try {
			l = LockManager.writeLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}
			FileUtil.writeStringToFile(filepath, document, true);
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Uses the exclusive write lock, so appends made through this method by different lock holders
	 * do not overlap.
	 */
	public static void lockAndAppendFile(String document, String filepath)
			throws Exception {
		Lock l = null;
		try {
			l = LockManager.writeLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}
			FileUtil.appendStringToFile(filepath, document);
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * new FileOutputStream creates or truncates the file before FileUtil.copy streams instream
	 * into it.
	 */
	public static void lockAndWriteFile(InputStream instream, String filepath)
			throws Exception {
		Lock l = null;
		try {
			l = LockManager.writeLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}
			FileUtil.copy(instream, new FileOutputStream(filepath));
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * The absolute path sets which lock files are used. Returns File.delete's result, so false
	 * means the delete failed, while a lock timeout throws instead.
	 */
	public static boolean lockAndDeleteFile(File file) throws Exception {
		Lock l = null;
		try {
			l = LockManager.writeLock(file.getAbsolutePath(), defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}

			return file.delete();
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * The image is decoded first. If ImageIO.read finds no reader and returns null, nothing is
	 * written and the method returns normally.
	 */
	public static void lockAndWriteImageFile(ImageInputStream imageInputStream, String format,
			String filepath) throws Exception {
		Lock l = null;
		try {
			l = LockManager.writeLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}
			BufferedImage img = ImageIO.read(imageInputStream);
			try {
				if (img != null)
					ImageIO.write(img, format, new File(filepath));
			} catch (Exception e) {
				throw e;
			}
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Returns ImageIO.read's result, which is null when no registered reader handles the file.
	 */
	public static RenderedImage lockAndReadImageFile(String filepath)
			throws Exception {
		Lock l = null;
		try {
			l = LockManager.writeLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}
			return ImageIO.read(new File(filepath));
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * The lock is released first in the finally block, then the file and object streams are
	 * closed. A ClassNotFoundException from readObject propagates to the caller.
	 */
	public static Object lockAndReadObject(String filepath)
			throws Exception {
		Lock l = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			if (!new File(filepath).exists()) {
				return null;
			}
			l = LockManager.readLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR
							.message());
			} catch (Exception e) {
				throw e;
			}
			fis = new FileInputStream(filepath);
			ois = new ObjectInputStream(fis);

			return ois.readObject();
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
				throw e;
			}
			try {
				if (ois != null)
					ois.close();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * An empty file is created if absent before locking. FileOutputStream then truncates it, and
	 * the flush pushes the serialized bytes out before the streams are closed.
	 */
	public static void lockAndWriteFileAsObject(String filepath, Object object)
			throws Exception {
		Lock l = null;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			File f = new File(filepath);
			try {
				if (!f.exists()) {
					f.createNewFile();
				}
			} catch (Exception e) {
				throw e;
			}
			l = LockManager.writeLock(filepath, defaultLockWaitMillis);
			try {
				if (l == null)
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
			} catch (Exception e) {
				throw e;
			}
			fos = new FileOutputStream(filepath);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
		} finally {
			try {
				if (l != null)
					l.release();
			} catch (Exception e) {
				throw e;
			}
			try {
				if (oos != null)
					oos.close();
			} catch (Exception e) {
				throw e;
			}
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				throw e;
			}
		}
	}
}
