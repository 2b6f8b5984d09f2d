package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;

/**
 * Makes the Curator clients of the ZooKeeper platform service, and keeps them so that they can be closed together.
 */
public class CuratorClientFactory
{
	private final List<CuratorFramework> clients = new ArrayList<CuratorFramework>();

	/**
	 * @param password the password of the ensemble's super user, to authenticate with; null for none
	 * @return a new client, not started
	 */
	public synchronized CuratorFramework newClient(String connectString, int sessionTimeoutMs, int connectionTimeoutMs,
			RetryPolicy retryPolicy, String password)
	{
		CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(connectString)
				.sessionTimeoutMs(sessionTimeoutMs).connectionTimeoutMs(connectionTimeoutMs).retryPolicy(retryPolicy);
		if (password != null)
			builder.authorization("digest", ("super:" + password).getBytes(StandardCharsets.UTF_8));
		CuratorFramework client = builder.build();
		clients.removeIf(c -> c.getState() == CuratorFrameworkState.STOPPED);
		clients.add(client);
		return client;
	}

	/** Closes all the clients made here. */
	public synchronized void releaseAllCurators()
	{
		for (CuratorFramework client : clients)
			client.close();
		clients.clear();
	}
}
