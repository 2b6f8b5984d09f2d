package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * File helpers. Text is read and written as UTF-8. The "WithRetries" forms retry a failed
 * operation a few times, as another process may hold the file for a moment.
 */
public class FileUtil
{
	private static final int RETRIES = 5;
	private static final long RETRY_WAIT_MILLIS = 200L;

	private interface IORunnable<T>
	{
		T run() throws IOException;
	}

	private static <T> T withRetries(IORunnable<T> op) throws IOException
	{
		for (int attempt = 1;; attempt++)
		{
			try
			{
				return op.run();
			}
			catch (IOException e)
			{
				if (attempt >= RETRIES)
					throw e;
				try
				{
					Thread.sleep(RETRY_WAIT_MILLIS);
				}
				catch (InterruptedException ie)
				{
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}

	public static String readFileAsString(String path) throws IOException
	{
		return new String(readFileAsBytes(path), StandardCharsets.UTF_8);
	}

	public static byte[] readFileAsBytes(String path) throws IOException
	{
		return Files.readAllBytes(new File(path).toPath());
	}

	public static byte[] readFileAsBytesWithRetries(String path) throws IOException
	{
		return withRetries(() -> readFileAsBytes(path));
	}

	public static InputStream readFileAsStream(String path) throws IOException
	{
		return new FileInputStream(path);
	}

	/**
	 * @param path the file
	 * @param content the text to write
	 * @param overwrite whether to replace the file's content; else the text is appended
	 */
	public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException
	{
		FileUtils.writeStringToFile(new File(path), content, StandardCharsets.UTF_8, !overwrite);
	}

	public static void appendStringToFile(String path, String content) throws IOException
	{
		writeStringToFile(path, content, false);
	}

	public static void appendStringToFileWithRetries(String path, byte[] data) throws IOException
	{
		withRetries(() -> {
			FileUtils.writeByteArrayToFile(new File(path), data, true);
			return null;
		});
	}

	public static void writeStreamToFileNIO(InputStream in, String path) throws IOException
	{
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void writeStreamToFileWithRetries(InputStream in, String path) throws IOException
	{
		byte[] data = IOUtils.toByteArray(in);
		withRetries(() -> {
			FileUtils.writeByteArrayToFile(new File(path), data);
			return null;
		});
	}

	/**
	 * Copies a stream to another and closes both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		try (InputStream i = in; OutputStream o = out)
		{
			IOUtils.copy(i, o);
		}
	}

	/**
	 * @param overwrite whether an existing target file is replaced
	 */
	public static void copyFile(String source, String target, boolean overwrite) throws IOException
	{
		File to = new File(target);
		if (to.isDirectory())
			to = new File(to, new File(source).getName());
		if (to.exists() && !overwrite)
			return;
		FileUtils.copyFile(new File(source), to);
	}

	public static void copyDir(String source, String target, boolean overwrite) throws IOException
	{
		copyDir(source, target, overwrite, null);
	}

	/**
	 * Copies a folder's content into a folder.
	 *
	 * @param overwrite whether existing target files are replaced
	 * @param filter the files to copy, or null for all
	 */
	public static void copyDir(String source, String target, boolean overwrite, FileFilter filter) throws IOException
	{
		File from = new File(source);
		File to = new File(target);
		if (!from.isDirectory())
			throw new IOException(source + " is not a folder");
		to.mkdirs();
		File[] children = from.listFiles(filter);
		if (children == null)
			return;
		for (File child : children)
		{
			File dest = new File(to, child.getName());
			if (child.isDirectory())
				copyDir(child.getPath(), dest.getPath(), overwrite, filter);
			else if (overwrite || !dest.exists())
				Files.copy(child.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Deletes a folder and everything in it, or a file.
	 *
	 * @return whether it is gone
	 */
	public static boolean deleteDir(String path)
	{
		File file = new File(path);
		FileUtils.deleteQuietly(file);
		return !file.exists();
	}

	/** @return a new folder in the system's temporary folder, its name beginning with the prefix */
	public static File createTempDirectory(String prefix) throws IOException
	{
		return Files.createTempDirectory(prefix).toFile();
	}

	public static boolean deleteDirWithRetries(String path, int retries, long waitMillis)
	{
		for (int i = 0; i < retries; i++)
		{
			if (deleteDir(path))
				return true;
			try
			{
				Thread.sleep(waitMillis);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		return !new File(path).exists();
	}

	public static long getFileSize(String path)
	{
		return new File(path).length();
	}

	public static String getNormalizedPath(String path) throws IOException
	{
		return new File(path).getCanonicalPath();
	}

	/**
	 * Opens a resource that lies beside a class.
	 */
	public static InputStream getFileResourceAsStream(Class<?> clazz, String name)
	{
		return clazz.getResourceAsStream(name);
	}

	/**
	 * @param dir the folder to look in
	 * @param prefix the start of the names wanted
	 * @return the files of the folder whose names start with the prefix
	 */
	public static List<File> findFiles(File dir, String prefix)
	{
		List<File> found = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.getName().startsWith(prefix))
					found.add(f);
		return found;
	}

	/**
	 * @param dir the folder to look in
	 * @param filter the files and folders wanted
	 * @param recursive whether to look in the subfolders too
	 * @return the files and folders the filter accepts
	 */
	public static List<File> findFiles(File dir, FileFilter filter, boolean recursive)
	{
		List<File> found = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
			{
				if (filter.accept(f))
					found.add(f);
				if (recursive && f.isDirectory())
					found.addAll(findFiles(f, filter, true));
			}
		return found;
	}

	/** Sorts files by the time they were last modified, the oldest first. */
	public static void sort(File[] files)
	{
		java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
	}

	/** @return true if both paths name the same folder */
	public static boolean isSameDirectory(String path1, String path2) throws IOException
	{
		return new File(path1).getCanonicalPath().equals(new File(path2).getCanonicalPath());
	}

	/** Deletes the files; a file that does not exist is skipped. */
	public static void deleteFiles(String[] paths)
	{
		for (String path : paths)
			new File(path).delete();
	}
}
