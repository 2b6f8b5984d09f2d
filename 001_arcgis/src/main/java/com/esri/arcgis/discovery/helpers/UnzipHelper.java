package com.esri.arcgis.discovery.helpers;

import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

/**
 * Copies a source zip (file or stream) into a workspace folder and unzips it.
 */
public class UnzipHelper {
    /**
     * Encoded string table, decoded once when the class is loaded.
     */
    private static final String[] STRINGS;

    static {
        final String[] encoded = { "\031\004\010\123", "\102\020\033\112\056\150" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    private String  workspaceFolder = null;
    private String  unzipFolder     = null;
    private String  sourceZipPath   = null;

    /**
     * Logger to which logs exceptions, warnings and log messages.
     */
    private Logger  logger          = null;

    private boolean sourceCopied = false;
    private boolean unzipped     = false;

    /**
     * @param workspaceFolderPath server's workspace folder
     * @param zipFileName name of zip file
     * @param logger Logger to which logs exceptions, warnings and log messages
     */
    public UnzipHelper(final String workspaceFolderPath, final String zipFileName, final Logger logger) {
        this.logger = logger;

        // Create unique sub-folder under workspace
        workspaceFolder = workspaceFolderPath + File.separator + STRINGS[1] + UUID.randomUUID().toString();

        //unzipFolder and sourceZipPath will be both under workspacefolder
        unzipFolder = workspaceFolder + File.separator + zipFileName;
        sourceZipPath = unzipFolder + STRINGS[0];

    }

    /**
     * Decodes an entry of the string table by XOR-ing each char with a rotating key.
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * 
     * @param sourceZipFilePath absolute file path to source zip
     * @throws Exception any exceptions thrown during copy
     */
    public void copySourceZipAsFile(final String sourceZipFilePath) throws Exception {

        // Make sure its not already been copied
        if (sourceCopied) {
            logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourceZipFilePath));
            throw new Exception(
                    CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourceZipFilePath));
        }

        // Create a temp sub-folder under workspace
        if (!new File(workspaceFolder).exists()) {
            if (!new File(workspaceFolder).mkdirs()) {
                logMessage(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspaceFolder));
                throw new Exception(
                        CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspaceFolder));
            }
        }

        try {
            FileUtil.copyFile(sourceZipFilePath, workspaceFolder, true);

            // remember that we had made the copy
            sourceCopied = true;

        } catch (Exception e) {
            logException(e);
            logMessage(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourceZipFilePath, workspaceFolder)
                    + e.getLocalizedMessage());
            throw new Exception(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourceZipFilePath,
                    workspaceFolder) + e.getLocalizedMessage(), e);
        }

    }

    /**
     * 
     * @param sourceZipStream input stream for zip
     * @throws Exception any exceptions thrown during copy
     */
    public void copySourceZipAsStream(final InputStream sourceZipStream) throws Exception {

        // Make sure its not already been copied
        if (sourceCopied) {
            logMessage(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
            throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
        }

        // Create a temp sub-folder under workspace
        if (!new File(workspaceFolder).exists()) {
            if (!new File(workspaceFolder).mkdirs()) {
                logMessage(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspaceFolder));
                throw new Exception(
                        CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspaceFolder));
            }
        }

        try {
            // TODO: Need to double check if we can use this to stream the content to
            // sourceZipPath
            FileUtil.writeStreamToFileNIO(sourceZipStream, sourceZipPath);

            // remember that we had made the copy
            sourceCopied = true;

        } catch (Exception e) {
            logException(e);
            logMessage(
                    CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message() + e.getLocalizedMessage());
            throw new Exception(CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message()
                    + e.getLocalizedMessage(), e);
        } finally {
            if (sourceZipStream != null) {
                sourceZipStream.close();
            }
        }

    }

    /**
     * 
     * @throws Exception if unable to unzip
     */
    public void unzipFileToFolder() throws Exception {
        // make sure the copy was done earlier
        if (!sourceCopied) {
            logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
            throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
        }
        // make sure unzip does not be done earlier
        if (unzipped) {
            logMessage(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(sourceZipPath));
            throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(sourceZipPath));
        }

        try {
            // unzip the contents of zip to unzipFolder
            ZipUtil.unzip(sourceZipPath, unzipFolder);

            // remember that the unzip is done
            unzipped = true;
        } catch (Exception e) {
            logException(e);
            logMessage(
                    CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(sourceZipPath) + e.getLocalizedMessage());
            throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(sourceZipPath)
                    + e.getLocalizedMessage(), e);
        }
    }

    /**
     * @param destinationFolderPath destination path
     * @throws Exception any exceptions thrown during copy
     */
    public void copyFolderToDestination(final String destinationFolderPath) throws Exception {
        // make sure the copy was done earlier
        if (!sourceCopied || !unzipped) {
            logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(unzipFolder,
                    destinationFolderPath));
            throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(unzipFolder,
                    destinationFolderPath));
        }

        try {
            // copy the directory to destration
            FileUtil.copyDir(unzipFolder, destinationFolderPath, true);
        } catch (Exception e) {
            logException(e);
            logMessage(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION.getMessage(unzipFolder,
                    destinationFolderPath) + e.getLocalizedMessage());
            throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION.getMessage(
                    unzipFolder, destinationFolderPath) + e.getLocalizedMessage(), e);
        }
    }

    /**
     * cleanup
     */
    public void cleanup() {
        // delete the unique sub-folder and its contents under workspace using retries(retry count
        // with wait interval of 1 second)
        FileUtil.deleteDirWithRetries(workspaceFolder, 10, 1000L);

        // reset contents
        sourceCopied = false;
        unzipped = false;
    }

    /**
     * Helper method for logging debug messages only.
     * 
     * @param message error message
     */
    private void logMessage(final String message) {
        if (logger != null) {
            logger.debug(message);
        }
    }

    /**
     * Helper method to log exceptions at debug level.
     * 
     * @param e exception object
     */
    private void logException(final Throwable e) {
        if (logger != null) {
            logger.debug(e);
        }
    }

}
