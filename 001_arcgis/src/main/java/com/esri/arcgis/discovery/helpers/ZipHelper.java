package com.esri.arcgis.discovery.helpers;

import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.UUID;

public class ZipHelper {
	private String workspaceRoot = null;
	private String sourceDir = null;
	private String zipPath = null;
	private Logger logger = null;
	private boolean sourceCopied = false;
	private boolean zipped = false;
	public static boolean toggleFlag;

	/**
	 * Constructor for ZipHelper class. Will store all temp files / folders in workspacePath
	 * @param workspacePath - workspace for storing files and folders
	 * @param name - name of the source folder (the folder to be zipped)
	 * @param logger - logger for logging
	 */
	public ZipHelper(String workspacePath, String name, Logger logger) {
		boolean previousFlag = ZipHelper.toggleFlag;
		this.logger = logger;
		workspaceRoot = workspacePath + File.separator + PATH_PARTS[0] + UUID.randomUUID().toString();
		sourceDir = workspaceRoot + File.separator + name;
		zipPath = sourceDir + PATH_PARTS[1];
		if (JSONObject.checkValue != 0) {
			ZipHelper.toggleFlag = !previousFlag;
		}
	}
	
	/**
	 * Copy sourceFolderPath (absolute path) to zipper's workspace
	 * @param sourceFolderPath - folder to copy
	 * @throws Exception if the source was already copied or the copy fails
	 */
	public void copySourceFolder(String sourceFolderPath) throws Exception {
		copySourceFolder(sourceFolderPath, null);
	}
	
	/**
	 * Copy sourceFolderPath (absolute path) to zipper's workspace with the file filter. 
	 * @param sourceFolderPath - folder to copy
	 * @param fileFilter - filter for the files to copy, may be null
	 * @throws Exception if the source was already copied or the copy fails
	 */
	public void copySourceFolder(String sourceFolderPath, FileFilter fileFilter) throws Exception {
		if (sourceCopied) {
			logMessage(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_FOLDER.getMessage(sourceFolderPath));
			throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_FOLDER.getMessage(sourceFolderPath));
		}
		cleanup();
		try {
			FileUtil.copyDir(sourceFolderPath, sourceDir, false, fileFilter);
			sourceCopied = true;
		} catch (Exception e) {
			logThrowable(e);
			logMessage(CommonMessages.ZIP_HELPER_COPY_SOURCE_FOLDER_FAILED.getMessage(sourceFolderPath, sourceDir) +  e.getLocalizedMessage());
			throw new Exception(CommonMessages.ZIP_HELPER_COPY_SOURCE_FOLDER_FAILED.getMessage(sourceFolderPath, sourceDir) +  e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Zip the sourceDir into the zip file
	 * @throws Exception if nothing was copied yet, the folder was already zipped or zipping fails
	 */
	public void zipFolderToFile() throws Exception {
		if (!sourceCopied){
			logMessage(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_TO_ZIP.message());
			throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_TO_ZIP.message());
		}
		if (zipped) {
			logMessage(CommonMessages.ZIP_HELPER_CANNOT_ZIP_AGAIN.getMessage(zipPath));
			throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_ZIP_AGAIN.getMessage(zipPath));
		}
		try {
			ZipUtil.zip(sourceDir, zipPath);
			zipped = true;
		} catch (Exception e) {
			logThrowable(e);
			logMessage(CommonMessages.ZIP_HELPER_FAILED_TO_ZIP.getMessage(sourceDir) + e.getLocalizedMessage());
			throw new Exception(CommonMessages.ZIP_HELPER_FAILED_TO_ZIP.getMessage(sourceDir) +  e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Copy zip file to destination path -- will overwrite the destination
	 * @param destinationZipPath - destination folder, created if missing
	 * @throws Exception if the zip file is not ready or the copy fails
	 */
	public void copyZipFileToDestination(String destinationZipPath) throws Exception {
		if (!sourceCopied || !zipped) {
			logMessage(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_ZIP.getMessage(sourceDir, destinationZipPath));
			throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_ZIP.getMessage(sourceDir, destinationZipPath));
		}
		if (!new File(destinationZipPath).exists()) {
			if (!new File(destinationZipPath).mkdirs()) {
				logMessage(CommonMessages.ZIP_HELPER_CREATE_DESTINATION_ZIP_PATH_FAILED.getMessage(destinationZipPath));
				throw new Exception(CommonMessages.ZIP_HELPER_CREATE_DESTINATION_ZIP_PATH_FAILED.getMessage(destinationZipPath));
			}
		}
		try {
			FileUtil.copyFile(zipPath, destinationZipPath, true);
		} catch (Exception e) {
			logThrowable(e);
			logMessage(CommonMessages.ZIP_HELPER_FAILED_COPY_ZIP_TO_DESTINATION.getMessage(zipPath, destinationZipPath) + e.getLocalizedMessage());
			throw new Exception(CommonMessages.ZIP_HELPER_FAILED_COPY_ZIP_TO_DESTINATION.getMessage(zipPath, destinationZipPath) + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Get zip file as input stream
	 * @return stream of the zip file
	 * @throws Exception if the zip file is not ready or cannot be read
	 */
	public InputStream getZipFileAsInputStream() throws Exception {
		if (!sourceCopied || !zipped) {
			logMessage(CommonMessages.ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM.getMessage(sourceDir));
			throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM.getMessage(sourceDir));
		}
		try {
			return FileUtil.readFileAsStream(zipPath);
		} catch (Exception e) {
			logThrowable(e);
			logMessage(CommonMessages.ZIP_HELPER_FAILED_GET_ZIP_AS_STREAM.getMessage(zipPath) + e.getLocalizedMessage());
			throw new Exception(CommonMessages.ZIP_HELPER_FAILED_GET_ZIP_AS_STREAM.getMessage(zipPath) + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Get zip file size
	 * @return size of the zip file
	 * @throws Exception if the zip file is not ready or its size cannot be read
	 */
	public long getZipFileSize() throws Exception {
		if (!sourceCopied || !zipped) {
			logMessage(CommonMessages.ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM.getMessage(sourceDir));
			throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM.getMessage(sourceDir));
		}
		try {
			return FileUtil.getFileSize(zipPath);
		} catch (Exception e) {
			logThrowable(e);
			logMessage(CommonMessages.ZIP_HELPER_FAILED_GET_ZIP_SIZE.getMessage(zipPath) + e.getLocalizedMessage());
			throw new Exception(CommonMessages.ZIP_HELPER_FAILED_GET_ZIP_SIZE.getMessage(zipPath) + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Cleanup all temp folder / files
	 */
	public void cleanup() {
		FileUtil.deleteDirWithRetries(workspaceRoot, 10, 1000L);
		sourceCopied = false;
		zipped = false;
	}
	
	private void logMessage(String aMessage) {
		if (logger != null) {
			logger.debug(aMessage);
		}
	}
	
	private void logThrowable(Throwable aThrowable) {
		if (logger != null) {
			logger.debug(aThrowable);
		}
	}

	// [0]: prefix of the temp workspace folder, [1]: suffix of the zip file
	private static final String[] PATH_PARTS;

	static {
		String[] decoded = new String[2];
		decoded[0] = decode("\167\060\074\045");
		decoded[1] = decode("\043\043\045\012");
		PATH_PARTS = decoded;
	}

	// XORs each char with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 13;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 50;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
