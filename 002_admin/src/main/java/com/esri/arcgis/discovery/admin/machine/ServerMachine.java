package com.esri.arcgis.discovery.admin.machine;

/**
 * A machine registered with the site: its configuration, the URL of its administrator, and whether it must
 * synchronize its configuration with the site.
 */
public class ServerMachine extends ServerMachineConfig
{
	private final String adminURL;
	private boolean synchronize = false;

	public ServerMachine(String machineName, String adminURL)
	{
		super(machineName);
		this.adminURL = adminURL;
	}

	/** Registers a machine of the given configuration, under the given name. */
	public ServerMachine(String machineName, String adminURL, ServerMachineConfig config)
	{
		super(machineName, config);
		this.adminURL = adminURL;
	}

	public String getAdminURL()
	{
		return adminURL;
	}

	public boolean shouldSynchronize()
	{
		return synchronize;
	}

	public void setSynchronize(boolean synchronize)
	{
		this.synchronize = synchronize;
	}
}
