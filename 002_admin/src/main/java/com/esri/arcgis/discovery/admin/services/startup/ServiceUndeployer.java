package com.esri.arcgis.discovery.admin.services.startup;

import java.util.ArrayList;
import java.util.List;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.util.IPUtil;

/**
 * Takes the instances of a service off machines: off this machine's app server, or through another machine's
 * administrator.
 */
public class ServiceUndeployer
{
	private final FQServiceName fqServiceName;

	public ServiceUndeployer(FQServiceName fqServiceName)
	{
		this.fqServiceName = fqServiceName;
	}

	/**
	 * @param ignoreErrors true to go on with the other machines when the service cannot be taken off one, false to
	 *            stop at it
	 */
	public void undeployService(ServerMachine[] machines, boolean ignoreErrors) throws AdminException
	{
		List<FQServiceName> names = new ArrayList<FQServiceName>();
		names.add(fqServiceName);
		for (ServerMachine machine : machines)
		{
			try
			{
				if (IPUtil.isLocalHost(machine.getMachineName()))
					AppServer.getInstance().undeployService(fqServiceName.getFolderName(), fqServiceName.getServiceName(),
							fqServiceName.getType());
				else
					new AdminClient(machine.getAdminURL(), AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore()))
							.undeployServicesLocal(names);
			}
			catch (Exception e)
			{
				if (!ignoreErrors)
					throw new AdminException(e);
			}
		}
	}
}
