package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * A watcher for ZooKeeper calls that need one but act on no event.
 */
public class BasicWatcher implements Watcher
{
	public void process(WatchedEvent event)
	{
	}
}
