/*
 * Runs once on its own thread after this machine's ZooKeeper server is launched. It connects a
 * client to the local server and, once that server answers, hands the connected client and the
 * service ID to the service's connections listener. If the server does not answer, no listener
 * exists, or the thread is interrupted, the client is closed instead.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryNTimes;

import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.util.IPUtil;

/**
 * Waits for the ZooKeeper server that the platform service launched on this machine to answer, then has the
 * service's connections listener watch the ensemble through a client of that server.
 */
public class ZooKeeperStartupMonitor implements Runnable
{
	private static final int STARTUP_WAIT_SECONDS = 60;

	private final ZooKeeper zooKeeper;
	private final ZooKeeperConfig config;

	public ZooKeeperStartupMonitor(ZooKeeper zooKeeper, ZooKeeperConfig config)
	{
		this.zooKeeper = zooKeeper;
		this.config = config;
	}

	public void run()
	{
		// Connects to this machine's fully qualified host on the configured client port, with a 60
		// s session and 15 s connection timeout, retrying 60 times 1 s apart.
		CuratorFramework client = ZooKeeper.cfcFactory.newClient(IPUtil.getFQLocalHost() + ":" + config.getClientPort(), 60000,
				15000, new RetryNTimes(STARTUP_WAIT_SECONDS, 1000), config.getPassword());
		try
		{
			client.start();
			ZooKeeperConnectionsListener listener;
			// The connect wait is at most 60 s. A null listener falls through to the log and
			// close, as a timeout does.
			if (client.blockUntilConnected(STARTUP_WAIT_SECONDS, TimeUnit.SECONDS)
					&& (listener = zooKeeper.getConnectionsListener()) != null)
			{
				listener.startMonitoring(client, zooKeeper.getId());
				// Returning here skips the close, so the client stays open for the listener.
				return;
			}
			ZooKeeper.log.debug("The ZooKeeper server of this machine did not answer");
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag cleared by the exception, then falls through to close
			// the client.
			Thread.currentThread().interrupt();
		}
		client.close();
	}
}
