package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ReceiveTimeout;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;

/**
 * An instance of a geoprocessing service that answers the requests other than job executions (submitting a job,
 * asking its status ...). Idle past its time, it tells its GPServiceActor, which stops it.
 */
public class GPServerObjectProxyActor extends GenericServerObjectActor
{
	static final String IDLE = "proxy instance idle";

	public GPServerObjectProxyActor(String folderName, String serviceName, String serviceType, ObjectPoolStats poolStats,
			boolean isIdleTimeoutTimerSet) throws AdminException
	{
		super(folderName, serviceName, serviceType, poolStats, ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType),
				isIdleTimeoutTimerSet);
	}

	@Override
	public void onReceive(Object message) throws Exception
	{
		if (message instanceof ReceiveTimeout)
			getContext().parent().tell(Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, IDLE), getSelf());
		else
			super.onReceive(message);
	}
}
