package com.esri.arcgis.discovery.admin.cluster;

/**
 * A cluster of the site: machines that host the same services.
 */
public class Cluster
{
}
