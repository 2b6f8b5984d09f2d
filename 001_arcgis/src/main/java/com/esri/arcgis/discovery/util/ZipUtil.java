package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder's content into a file and unzips a file into a folder.
 */
public class ZipUtil
{
	/**
	 * @param dir the folder whose content is zipped, with paths relative to it
	 * @param zipPath the zip file to write
	 */
	public static void zip(String dir, String zipPath) throws IOException
	{
		// Entry names are relative to dir, so the folder itself never becomes an entry.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath)))
		{
			addFolder(out, new File(dir), "");
		}
	}

	/**
	 * @param zipPath the zip file to write
	 * @param names the names of its entries
	 * @param contents the content of each entry
	 */
	public static void zip(String zipPath, String[] names, byte[][] contents) throws IOException
	{
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath)))
		{
			// Names and contents are read in pairs, so contents needs at least names.length items.
			for (int i = 0; i < names.length; i++)
			{
				out.putNextEntry(new ZipEntry(names[i]));
				out.write(contents[i]);
				out.closeEntry();
			}
		}
	}

	private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException
	{
		File[] children = folder.listFiles();
		// listFiles gives null for a missing or unreadable folder, and then nothing is added.
		if (children == null)
			return;
		for (File child : children)
		{
			String name = prefix + child.getName();
			if (child.isDirectory())
			{
				// A folder gets its own entry ending in "/" so that empty folders survive
				// unzipping.
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addFolder(out, child, name + "/");
			}
			else
			{
				out.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(child))
				{
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * @param zip the zip file to read
	 * @param folder the folder its entries are written into, created if missing
	 */
	public static void unzip(String zip, String folder) throws IOException
	{
		File root = new File(folder);
		root.mkdirs();
		// The canonical form resolves ".." and links, so the check below compares real locations.
		String rootPath = root.getCanonicalPath();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				File target = new File(root, entry.getName());
				String targetPath = target.getCanonicalPath();
				// An entry that resolves outside the folder, such as "../x", stops the unzip with
				// an exception. The added separator keeps a sibling such as "out2" from passing as
				// inside "out".
				if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator))
					throw new IOException("Entry is outside the target folder: " + entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				// Parents are created here because an entry may come before its folder's entry, or
				// have none.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target))
				{
					// This copies only the current entry, because the stream reports its end at
					// the entry's end.
					in.transferTo(out);
				}
			}
		}
	}
}
