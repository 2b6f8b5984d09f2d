package com.esri.arcgis.discovery.nodeagent;

/**
 * The base of the plugins the node agent runs on their interval.
 */
public abstract class NodeAgentPeriodicTask implements Runnable
{
}
