package com.esri.arcgis.discovery.persistence.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;

import com.esri.arcgis.discovery.lock.filesystem.LockUtil;
import com.esri.arcgis.discovery.util.FileUtil;

/**
 * Keeps the documents of a configuration store as files under one folder, the store's connection string. Each
 * document is read and written under a file lock, as the machines of a site share the folder.
 */
public class FSConfigPersistence
{
	private final File root;

	public FSConfigPersistence(String rootDir)
	{
		root = new File(rootDir);
	}

	/** @return the file or folder at a path relative to the store's folder */
	public File getFile(String path)
	{
		return new File(root, path);
	}

	public boolean exists(String path)
	{
		return getFile(path).exists();
	}

	/** @return the document, or null if there is none */
	public Document readXML(String path) throws Exception
	{
		return LockUtil.lockAndReadXMLDocument(getFile(path).getPath());
	}

	public void writeXML(String path, Document document) throws Exception
	{
		getFile(path).getParentFile().mkdirs();
		LockUtil.lockAndWriteXMLDocument(document, getFile(path).getPath());
	}

	/** @return the text, or null if there is none */
	public String read(String path) throws Exception
	{
		return LockUtil.lockAndReadFileAsString(getFile(path).getPath());
	}

	public void write(String path, String content) throws Exception
	{
		getFile(path).getParentFile().mkdirs();
		LockUtil.lockAndWriteFile(content, getFile(path).getPath());
	}

	/** Deletes a document, or a folder with all it holds. */
	public void delete(String path) throws Exception
	{
		File file = getFile(path);
		if (file.isDirectory())
			FileUtil.deleteDir(file.getPath());
		else if (file.exists())
			LockUtil.lockAndDeleteXMLDocument(file.getPath());
	}

	/**
	 * @param dir a folder relative to the store's folder
	 * @param suffix the end of the names wanted, or null for the folders
	 * @return the sorted names of the documents with the suffix, or of the folders, that the folder holds
	 */
	public String[] list(String dir, String suffix)
	{
		List<String> names = new ArrayList<String>();
		File[] files = getFile(dir).listFiles();
		if (files != null)
			for (File f : files)
				if (suffix == null ? f.isDirectory() : f.isFile() && f.getName().endsWith(suffix))
					names.add(f.getName());
		String[] sorted = names.toArray(new String[0]);
		Arrays.sort(sorted);
		return sorted;
	}
}
