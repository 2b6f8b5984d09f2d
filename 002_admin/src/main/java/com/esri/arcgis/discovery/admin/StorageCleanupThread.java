/*
 * Deletes up to four directory trees on its own thread once start is called, in a fixed order:
 * incoming store, incoming directories, temporary directory, then its root. Null paths are
 * skipped. The first exception stops the remaining deletions and is logged at debug level through
 * the owning SiteManager's logger.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.FileUtil;

class StorageCleanupThread extends Thread
{
    /**
     * Paths are fixed at construction, and any of them may be null.
     */
    final String incomingStorePath;
    final String incomingDirsPath;
    final String tmpDir;
    final String tmpDirRoot;
    final SiteManager siteManager;

    StorageCleanupThread(SiteManager manager, String incomingStorePath, String incomingDirsPath, String tmpDir, String tmpDirRoot)
    {
        super();
        this.siteManager = manager;
        this.incomingStorePath = incomingStorePath;
        this.incomingDirsPath = incomingDirsPath;
        this.tmpDir = tmpDir;
        this.tmpDirRoot = tmpDirRoot;
    }

    /**
     * Deletes each of the given directories (recursively) that is not null
     */
    @Override
    public void run()
    {
        try
        {
            try
            {
                if (incomingStorePath != null)
                    FileUtil.deleteDir(incomingStorePath);
            }
            catch (Exception e)
            {
                // Rethrowing hands the error to the outer catch, so the later paths are not
                // attempted.
                throw e;
            }
            try
            {
                if (incomingDirsPath != null)
                    FileUtil.deleteDir(incomingDirsPath);
            }
            catch (Exception e)
            {
                throw e;
            }
            try
            {
                if (tmpDir != null)
                    FileUtil.deleteDir(tmpDir);
            }
            catch (Exception e)
            {
                throw e;
            }
            try
            {
                if (tmpDirRoot != null)
                    FileUtil.deleteDir(tmpDirRoot);
            }
            catch (Exception e)
            {
                throw e;
            }
        }
        catch (Exception e)
        {
            // The exception is swallowed here, so the thread ends normally and nothing reaches its
            // caller.
            siteManager.logger.debug(e);
        }
    }
}
