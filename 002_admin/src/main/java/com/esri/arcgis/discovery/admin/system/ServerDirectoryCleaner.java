package com.esri.arcgis.discovery.admin.system;

/**
 * Cleans the server's directories; its OrphanFileFilter deletes the lock files whose data files are gone.
 */
class ServerDirectoryCleaner
{
}
