/*
 * Observes node agent startup: before start, it checks whether this machine is registered in the
 * connected configuration store, and it disconnects the machine from the site if the check ends
 * with errors. verifyMachineRegistration gives the result that beforeStart acts on. beforeStart
 * records a disconnect in a flag, and afterStart reads that flag to warn, using the name from
 * resolveMachineName. Errors in beforeStart stop startup with a NodeAgentException except when
 * running on AWS, where they are dropped. The remaining lifecycle hooks do nothing.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentMessages;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.Map;

public class VerifyMachineRegistrationObserver implements NodeAgentObserver {

	/**
	 * Set only by beforeStart and read by afterStart, so the warning depends on that call order.
	 */
	private boolean disconnected = false;
	private Logger logger;

	/**
	 * Index 1 is the startup error message and index 0 is the last-resort machine name.
	 */
	private static final String[] strings = new String[2];

	static {
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decode("");
		}
	}

	/**
	 * Decodes an XOR-obfuscated string constant.
	 */
	private static String decode(String encoded) {
		// Uses the same position-mod-5 XOR routine as the other plugins, with this class's own
		// five masks.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 57;
				break;
			case 1:
				mask = 73;
				break;
			case 2:
				mask = 79;
				break;
			case 3:
				mask = 93;
				break;
			default:
				mask = 83;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void load(Map<String, String> args, NodeAgentContext context)
			throws NodeAgentException {
		logger = context.getLogger();
	}

	@Override
	public void install() throws NodeAgentException {
	}

	@Override
	public boolean beforeStart() throws NodeAgentException {
		try {
			if (verifyMachineRegistration()) {
				// The flag is set before disconnectFromSite runs, so if that call throws on AWS,
				// afterStart still warns.
				disconnected = true;
				logger.log(Level.WARNING,
						NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER,
						new String[] { NodeAgentMessages.VMRO_DISCONNECTING_FROM_SITE
								.message() });
				SiteManager.getInstance().disconnectFromSite();
			}
		} catch (Exception e) {
			// On AWS the exception is dropped and startup goes on as if the check had passed.
			if (!NodeAgentContext.isRunningOnAWS()) {
				StartupLogger.error(strings[1], e);
				throw new NodeAgentException(e);
			}
		}

		// Every path that does not throw returns true.
		return true;
	}

	@Override
	public void afterStart() throws NodeAgentException {
		// The body returns or throws on its first pass, so the loop runs only once.
		while (true) {
			try {
				if (disconnected) {
					logger.log(Level.WARNING,
							NodeAgentLogCode.MACHINE_DISCONNECTED.params(new Object[] { resolveMachineName() }),
							new String[] {});
				}
				return;
			} catch (NodeAgentException e) {
				throw e;
			}
		}
	}

	@Override
	public void beforeStop() throws NodeAgentException {
	}

	@Override
	public void afterStop() throws NodeAgentException {
	}

	@Override
	public void beforeUninstall() throws NodeAgentException {
	}

	@Override
	public void afterUninstall() throws NodeAgentException {
	}

	@Override
	public void upgrade() throws NodeAgentException {
	}

	private String resolveMachineName() {
		String name = null;
		try {
			ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();
			// Prefers the configured machine name and falls back to the local fully qualified host
			// name when there is no config or reading it throws AdminException, then to strings[0]
			// if that lookup also fails.
			name = machineConfig != null ? machineConfig.getMachineName() : IPUtil.getFQLocalHost();
		} catch (AdminException e) {
			try {
				name = IPUtil.getFQLocalHost();
			} catch (Exception e2) {
				name = strings[0];
			}
		}
		return name;
	}

	private boolean verifyMachineRegistration() throws Exception {
		// True here means at least one pass found an error and none verified the machine, which is
		// what makes beforeStart disconnect.
		boolean hadError = false;
		boolean stopFlag = ProcessMonitor.stopFlag;
		int retry = 0;

		// Allows up to six passes, retry 0 through 5. A pass in which the store is not connected
		// moves on without waiting, so a disconnected store uses up the passes at once and returns
		// false with hadError still false.
		do {
			if (ConfigStoreFactory.isConnected()) {
				ConfigStore store = ConfigStoreFactory.getConfigStore();
				ServerMachineConfig machineConfig = ServerMachineConfigurator
						.getServerMachineConfig();
				if (machineConfig == null) {
					logger.log(
							Level.WARNING,
							NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER,
							new String[] { NodeAgentMessages.VMRO_UNABLE_TO_GET_MACHINE_NAME_FROM_MACHINE_CONFIG_RETRYING
									.message() });
					hadError = true;
					// Each failed check waits 5 seconds, then continue goes to the while test, so
					// the retry count still goes up.
					Thread.sleep(5000L);
					if (!stopFlag)
						continue;
				}
				if (store.getServerMachine(machineConfig.getMachineName()) == null) {
					logger.log(
							Level.WARNING,
							NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER,
							new String[] { NodeAgentMessages.VMRO_UNABLE_TO_GET_MACHINE_INFO_FROM_CONFIG_STORE_RETRYING
									.getMessage(new Object[] { machineConfig
											.getMachineName() }) });
					hadError = true;
					Thread.sleep(5000L);
					if (!stopFlag)
						continue;
				}
				logger.log(
						Level.INFO,
						NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER,
						new String[] { NodeAgentMessages.VMRO_VERIFIED_MACHINE_INFO
								.getMessage(new Object[] { machineConfig
										.getMachineName() }) });
				// A pass that verifies the machine returns false at once, even after earlier
				// failures, so no disconnect follows.
				return false;
			}
		} while (++retry <= 5);

		// Reached only after all six passes end without verifying.
		if (hadError) {
			logger.log(
					Level.WARNING,
					NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER,
					new String[] { NodeAgentMessages.VMRO_UNABLE_TO_VERIFY_CURRENT_MACHINE_INFO_AFTER_RETRIES
							.message() });
		}
		return hadError;
	}

}
