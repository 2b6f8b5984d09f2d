/*
 * Port bookkeeping and JNDI lookup properties are computed from machine configurations alone,
 * while every action that would need the container either throws an AdminException with the shared
 * NOT_AVAILABLE message or returns without doing anything. configure() passes the machine's
 * current ports and port range to assignPorts() and writes the merged map back, and
 * getServiceStatsOnMachine() builds on getServiceStats(). Callers can therefore expect start,
 * deploy and request calls to fail and status queries to report nothing running.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The legacy app server type, Apache Geronimo, which hosted services as EJBs. Its container is not part of this
 * program: what needs the container (starting it, deploying services, passing them requests) reports that it is not
 * available; what is known without it (its ports, the lookup properties of a cluster's machines) is answered; there
 * is nothing of it to stop, undeploy or clean.
 */
public class GeronimoAppServer extends AppServer
{
	private static final String NOT_AVAILABLE = "The Geronimo app server is not part of this program";
	private static final String OPENEJB_PORT = "OpenEJBPort";

	@Override
	public Set<String> getAllPortNames()
	{
		// A new set, so a caller changing the result does not touch what ServerMachineConfig
		// returned.
		return new HashSet<String>(ServerMachineConfig.getAllPortNames());
	}

	/** @return the ports, with the missing ones taken from the free ports of the range */
	@Override
	public Map<String, Integer> assignPorts(Map<String, Integer> ports, int lowerBound, int upperBound) throws Exception
	{
		// Copies the given ports, so the caller's map is left as it is and the ports already given
		// keep their values.
		Map<String, Integer> assigned = new TreeMap<String, Integer>(ports);
		// One cursor serves every name, so each search resumes past the last assigned port instead
		// of rescanning from the lower bound.
		int port = lowerBound;
		// HashSet order is unspecified, so which missing name gets which free port is not fixed.
		for (String name : getAllPortNames())
		{
			if (assigned.containsKey(name))
				continue;
			// values() is a live view, so ports assigned earlier in this loop also count as taken.
			Collection<Integer> taken = assigned.values();
			// For example, with range 4000-4002, {A=4000} given and B, C missing, B skips the
			// taken 4000 and gets 4001 if it is free, and C gets 4002.
			while (port <= upperBound && (taken.contains(port) || !IPUtil.isPortAvailable(port)))
				port++;
			// A further missing name would push the cursor to 4003 and land here; nothing is
			// returned, so configure() leaves the machine's ports unchanged.
			if (port > upperBound)
				throw new AdminException("No free port is left in " + lowerBound + "-" + upperBound);
			// Post-increment, so the next name starts its search just after this port.
			assigned.put(name, port++);
		}
		return assigned;
	}

	/** Gives the machine the ports of the app server it is missing. */
	@Override
	public void configure(ServerMachineConfig machine, String username, String password) throws Exception
	{
		// Existing entries survive the merge; only names without a port get one from the machine's
		// range.
		machine.setAllPorts(assignPorts(machine.getAllPorts(), machine.getPortRangeLowerBound(), machine.getPortRangeUpperBound()));
	}

	@Override
	public void setupSecurity(String username, String password) throws Exception
	{
	}

	/** @return the JNDI properties with which a client looks the services up on the machines */
	@Override
	public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machines) throws Exception
	{
		StringBuilder urls = new StringBuilder();
		for (ServerMachineConfig machine : machines)
		{
			// The comma goes only between entries, never before the first.
			if (urls.length() > 0)
				urls.append(',');
			urls.append("ejbd://").append(machine.getMachineName()).append(':').append(machine.getAllPorts().get(OPENEJB_PORT));
		}
		Properties props = new Properties();
		// These are the standard JNDI keys for the initial context factory and the provider URL.
		props.setProperty("java.naming.factory.initial", "org.apache.openejb.client.RemoteInitialContextFactory");
		props.setProperty("java.naming.provider.url", urls.toString());
		return props;
	}

	@Override
	public void joinCluster(Cluster cluster, ServerMachineConfig[] machines, String username, String password) throws Exception
	{
		throw new AdminException(NOT_AVAILABLE);
	}

	@Override
	public void delete(String username, String password) throws Exception
	{
	}

	@Override
	public void start(String username, String password, long waitTimeInMins) throws Exception
	{
		// Failing here, rather than returning quietly like stop(), keeps callers from assuming the
		// app server runs.
		throw new AdminException(NOT_AVAILABLE);
	}

	@Override
	public void stop(String username, String password, long waitTimeInMins) throws Exception
	{
	}

	@Override
	public boolean isStarted(String username, String password) throws Exception
	{
		// Always false, matching start(), which never succeeds.
		return false;
	}

	@Override
	public boolean isStartedOnMachine(String username, String password, ServerMachineConfig machine) throws Exception
	{
		return false;
	}

	@Override
	public byte[] createServiceArchive(String folderName, Service service) throws Exception
	{
		throw new AdminException(NOT_AVAILABLE);
	}

	@Override
	public void deployService(String folderName, String serviceName, String serviceType, InputStream archiveStream, boolean overwrite)
			throws Exception
	{
		throw new AdminException(NOT_AVAILABLE);
	}

	@Override
	public void undeployService(String folderName, String serviceName, String serviceType) throws Exception
	{
	}

	/** @return -1: no instance of the service runs */
	@Override
	public int isServiceStarted(String folderName, String serviceName, String serviceType, String username, String password)
			throws Exception
	{
		return -1;
	}

	@Override
	public int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String username, String password,
			ServerMachineConfig machine) throws Exception
	{
		return -1;
	}

	@Override
	public ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType, String username, String password)
			throws Exception
	{
		ServiceStatInfo stats = new ServiceStatInfo(folderName, serviceName, serviceType);
		// Statistics are flagged as unavailable rather than reported as zero counts.
		stats.setStatisticsAvailable(false);
		return stats;
	}

	@Override
	public ServiceStatInfo getServiceStatsOnMachine(String folderName, String serviceName, String serviceType, String username,
			String password, ServerMachineConfig machine) throws Exception
	{
		// Reuses the site-wide answer and adds only the machine's name.
		ServiceStatInfo stats = getServiceStats(folderName, serviceName, serviceType, username, password);
		stats.setMachineName(machine.getMachineName());
		return stats;
	}

	@Override
	public void cleanAllServices(String username, String password) throws Exception
	{
	}

	@Override
	public Response handleRequest(String folderName, String serviceName, String serviceType, Request request) throws Exception
	{
		throw new AdminException(NOT_AVAILABLE);
	}

	@Override
	public Response handleRequestNoWait(String folderName, String serviceName, String serviceType, Request request) throws Exception
	{
		throw new AdminException(NOT_AVAILABLE);
	}

	@Override
	public Response handleCatalogRequest(Request request) throws Exception
	{
		throw new AdminException(NOT_AVAILABLE);
	}

	@Override
	public void initializeAllServices() throws Exception
	{
		throw new AdminException(NOT_AVAILABLE);
	}
}
