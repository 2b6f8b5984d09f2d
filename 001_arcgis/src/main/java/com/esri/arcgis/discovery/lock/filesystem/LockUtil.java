package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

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

	public static final long MAX_LOCK_WAIT_TIME_MILLIS = 120000;

	/**
	 * Acquire a read lock on the given file and read the document as
	 * {@link Document}. When a file is not found in the given path, null will
	 * be returned.
	 *
	 * @param filepath
	 * @return parsed document or null
	 * @throws Exception
	 *             parsing error occurred while reading a file
	 */
	public static Document lockAndReadXMLDocument(String filepath) throws Exception {
		FSLock lock = null;
		try {
			File file = new File(filepath);
			if (!file.exists()) {
				return null;
			}

			lock = FSLockManager.readLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			return XMLUtil.openXMLDocument(filepath);
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire a read lock on the given file and read the document as {@link
	 * String}. When a file is not found in the given path, null will be
	 * returned.
	 *
	 * @param filepath
	 * @return parsed document or null
	 * @throws Exception
	 *             parsing error occurred while reading a file
	 */
	public static String lockAndReadFileAsString(String filepath) throws Exception {
		FSLock lock = null;
		try {
			File file = new File(filepath);
			if (!file.exists()) {
				return null;
			}

			lock = FSLockManager.readLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			return FileUtil.readFileAsString(filepath);
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire a shared lock on the given file and read the file as {@link
	 * byte[]}. When a file is not found in the given path, null will be
	 * returned.
	 *
	 * @param filepath
	 * @return the content of the file or empty file, null if file not found
	 * @throws Exception
	 *             error when reading the file
	 */
	public static byte[] lockAndReadFileAsBytes(String filepath) throws Exception {
		FSLock lock = null;
		try {
			File file = new File(filepath);
			if (!file.exists()) {
				return null;
			}

			lock = FSLockManager.readLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			return FileUtil.readFileAsBytesWithRetries(filepath);
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire an exclusive lock on the given file and write the given document
	 * into the file.
	 *
	 * @param document
	 * @param filepath
	 * @throws Exception
	 *             write error occurred
	 */
	public static void lockAndWriteXMLDocument(Document document, String filepath) throws Exception {
		FSLock lock = null;
		try {
			lock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			XMLUtil.writeXMLDocument(document, filepath);
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire a write lock and delete the given XML file.
	 *
	 * @param filepath
	 * @return whether file is deleted successfully
	 * @throws Exception
	 */
	public static boolean lockAndDeleteXMLDocument(String filepath) throws Exception {
		FSLock lock = null;
		boolean res;
		try {
			lock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			res = new File(filepath).delete();
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
		return res;
	}

	/**
	 * Acquire an exclusive lock on the given file and write the given document
	 * into the file.
	 *
	 * @param document
	 * @param filepath
	 * @throws Exception
	 *             write error occurred
	 */
	public static void lockAndWriteFile(String document, String filepath) throws Exception {
		FSLock lock = null;
		try {
			lock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			FileUtil.writeStringToFile(filepath, document, true);
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire an exclusive lock on the given file and append the given document
	 * into the file.
	 *
	 * @param document
	 * @param filepath
	 * @throws Exception
	 *             write error occurred
	 */
	public static void lockAndAppendFile(String document, String filepath) throws Exception {
		FSLock lock = null;
		try {
			lock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			FileUtil.appendStringToFile(filepath, document);
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire an exclusive lock on the given file and append the given data
	 * into the file.
	 *
	 * @param data
	 * @param filepath
	 * @throws Exception
	 *             write error occurred
	 */
	public static void lockAndAppendFile(byte[] data, String filepath) throws Exception {
		FSLock lock = null;
		try {
			lock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			FileUtil.appendStringToFileWithRetries(filepath, data);
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire an exclusive lock on the given path and write the given input
	 * stream bytes to the file.
	 *
	 * @param instream
	 * @param filepath
	 * @throws Exception
	 *             write error occurred
	 */
	public static void lockAndWriteFile(InputStream instream, String filepath) throws Exception {
		FSLock lock = null;
		try {
			lock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			FileUtil.writeStreamToFileWithRetries(instream, filepath);
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire a write lock and delete the given file.
	 *
	 * @param file
	 * @return whether file is deleted successfully
	 * @throws Exception 
	 */
	public static boolean lockAndDeleteFile(File file) throws Exception {
		FSLock lock = null;
		boolean res;
		try {
			lock = FSLockManager.writeLock(file.getAbsolutePath(), MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			res = file.delete();
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
		return res;
	}

	/**
	 * Acquire a write lock and delete the given dir and all its subdirectories and files in it.
	 *
	 * @param file
	 * @return true once the directory has been deleted
	 * @throws Exception 
	 */
	public static boolean lockAndDeleteDir(File file) throws Exception {
		FSLock lock = null;
		boolean res;
		try {
			lock = FSLockManager.writeLock(file.getAbsolutePath(), MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			FileUtil.deleteDir(file.getPath());
			res = true;
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
		return res;
	}

	/**
	 * Acquire a write lock on the given file and write the image read from the
	 * given stream into the file in the given format.
	 *
	 * @param imageInputStream
	 * @param format
	 * @param filepath
	 * @throws Exception
	 */
	public static void lockAndWriteImageFile(ImageInputStream imageInputStream, String format, String filepath)
			throws Exception {
		FSLock lock = null;
		try {
			lock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			BufferedImage image = ImageIO.read(imageInputStream);
			try {
				if (image != null) {
					ImageIO.write(image, format, new File(filepath));
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			return;
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire an exclusive lock on the given file path, then read the image
	 * file and return it.
	 *
	 * @param filepath
	 * @return read image or null when no reader can decode the file
	 * @throws Exception 
	 */
	public static RenderedImage lockAndReadImageFile(String filepath) throws Exception {
		FSLock lock = null;
		try {
			lock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			return ImageIO.read(new File(filepath));
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}

	/**
	 * Acquire a shared lock on the given file and read an object. When a file
	 * is not found in the given path, null will be returned.
	 *
	 * @param filepath
	 * @return de-serialized object at the given path.
	 * @throws Exception 
	 */
	public static Object lockAndReadObject(String filepath) throws Exception {
		FSLock lock = null;
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			File file = new File(filepath);
			if (!file.exists()) {
				return null;
			}

			lock = FSLockManager.readLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			fis = new FileInputStream(filepath);
			in = new ObjectInputStream(fis);
			return in.readObject();
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception lEx) {
					throw(lEx);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception lEx) {
					throw(lEx);
				}
			}
		}
	}

	/**
	 * Acquire an exclusive lock on the given file and write an object into the
	 * file as a serialized Java object.
	 *
	 * @param filepath
	 * @param object
	 * @throws Exception 
	 */
	public static void lockAndWriteFileAsObject(String filepath, Object object) throws Exception {
		FSLock lock = null;
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		try {
			File file = new File(filepath);
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			lock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
			try {
				if (lock == null) {
					throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			fos = new FileOutputStream(filepath);
			os = new ObjectOutputStream(fos);
			os.writeObject(object);
			os.flush();
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception lEx) {
				throw(lEx);
			}
		}
	}
}
