package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A platform service of the site (ZooKeeper, Spark): its configuration, the JSON object the config store keeps, and
 * the process of the service on this machine.
 */
public interface PlatformService
{
	void initialize(JSONObject config);

	String getId();

	String getProvider();

	PlatformServiceType getType();

	boolean supportsStart();

	boolean supportsStop();

	/** Starts the service on this machine. */
	State start() throws AdminException;

	/** Stops the service on this machine. */
	State stop() throws AdminException;

	/** @return the state of the service on this machine */
	State status() throws AdminException;

	/** @return the configuration of the service */
	JSONObject toJSON(Object... options);
}
