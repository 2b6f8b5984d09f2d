package com.esri.arcgis.discovery.admin.cluster;

/**
 * The protocols with which the machines of a cluster talk to each other.
 */
public enum ClusterProtocolType
{
	TCP,
	UDP_MULTICAST
}
