/*
 * Runs as a periodic node agent task that logs, once the site reports ready, a STAT record of
 * running instances for services on this machine. Each run walks the service manager's folders,
 * then each folder's services, then the stat entries returned for this machine. Each entry is
 * logged through a logger built for that service from its classic fully qualified name and the
 * default log, etc and stats directories. That logger replaces the one taken from the context in
 * load, which only reads an optional interval override; the other lifecycle hooks do nothing.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a NodeAgent plugin that reads service stats from the local
 * machine and logs a statistic with the number of instances running for each
 * service.
 */
public class ServiceInstanceMonitor extends NodeAgentPeriodicTask implements NodeAgentPlugin {
	private static final String reservedText;
	private static final String spareText;
	private Logger logger = null;
	/**
	 * Starts at the default of 1 and changes only if load finds the interval argument;
	 * getPeriodicInterval returns it as is.
	 */
	private long periodicInterval = defaultPeriodicInterval;

	private static final long defaultPeriodicInterval = 1;

	/**
	 * Filled once by the static block; the indexes are fixed by their uses below, such as index 0
	 * as the plugin name and 6 and 7 for the interval argument.
	 */
	private static final String[] strings = new String[8];

	static {
		spareText = decode("");
		reservedText = decode("");
		for (int i = 0; i < strings.length; i++) {
			// Every entry goes through decode during class initialisation, so later reads are
			// plain array lookups.
			strings[i] = decode(new String[] {
			"\117\161\123\157\124\177\161\150\167\116\150\165\117\172\130\121\173\117\160\111\163\146", "", "", "\120\173\100\175\124\162\163\001\155\125\171\064\121\165\110\173\175\117\071",
			"\114\170\124\176\124\162\064\121\153\122\154\161\123\155\124\171\147\033\071", "\120\173\100\175\130\170\064\125\161\130\074\144\115\154\132\165\172\001", "\154\161\123\160\122\170\175\102\120\123\150\161\123\157\134\160", "\154\161\123\160\122\170\175\102\120\123\150\161\123\157\134\160" }[i]);
		}
	}

	/**
	 * Decodes an XOR-obfuscated string constant.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with one of five masks chosen by its position mod 5, so position
		// 7 uses mask 33 and position 5 reuses the first mask; applying the routine twice gives
		// back the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 28;
				break;
			case 1:
				mask = 20;
				break;
			case 2:
				mask = 33;
				break;
			case 3:
				mask = 25;
				break;
			default:
				mask = 61;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

	@Override
	public String getName() {
		return strings[0];
	}

	@Override
	public void load(Map<String, String> args, NodeAgentContext context)
			throws NodeAgentException {
		boolean stopFlag = ProcessMonitor.stopFlag;
		try {
			logger = context.getLogger();

			StartupLogger.sysout(strings[3]
					+ ServiceInstanceMonitor.class.getName());
			StartupLogger.sysout(strings[4] + args.toString());
			// The override is optional; a value that is not a number makes Long.parseLong throw
			// NumberFormatException, which is not a NodeAgentException and so leaves load through
			// the catch unchanged.
			if (args.containsKey(strings[7])) {
				periodicInterval = Long.parseLong(args.get(strings[6]));
			}
			StartupLogger.sysout(strings[5]
					+ ServiceInstanceMonitor.class.getName());
			if (SiteManager.toggleStopFlag) {
				ProcessMonitor.stopFlag = !stopFlag;
				return;
			}
		} catch (NodeAgentException e) {
			throw e;
		}
	}

	@Override
	public void install() throws NodeAgentException {
	}

	@Override
	public void start() throws NodeAgentException {
	}

	@Override
	public void stop() throws NodeAgentException {
	}

	@Override
	public void uninstall() throws NodeAgentException {
	}

	@Override
	public boolean isPeriodicTask() {
		return true;
	}

	@Override
	public long getPeriodicInterval() {
		return periodicInterval;
	}

	@Override
	public void run() {
		boolean stopFlag = ProcessMonitor.stopFlag;

		try {
			SiteManager siteMgr = SiteManager.getInstance();
			// When the site is not ready nothing is logged, and the task waits for its next
			// period.
			if (!siteMgr.isSiteReady())
				return;

			ServiceManager mgr = siteMgr.getServiceManager();
			List<String> statFolders = new ArrayList<String>();
			ServerMachineConfig machineConfig = ServerMachineConfigurator
					.getServerMachineConfig();
			// Holds only the local machine, keyed by its own name, and is handed to
			// getServiceStats as its machine map.
			Map<String, ServerMachineConfig> serverMachines = new HashMap<String, ServerMachineConfig>();
			serverMachines.put(machineConfig.getMachineName(), machineConfig);
			Folder[] folders = mgr.getAllFolders();

			for (Folder f : folders) {
				String folderName = f.getName();
				// A folder whose name equals strings[1], ignoring case, is skipped unless stopFlag
				// was set when the run began.
				if (!folderName.equalsIgnoreCase(strings[1]) || stopFlag) {
					Service[] services = mgr.getAllServices(folderName);
					for (Service s : services) {
						// Services that report isNonArcObjectsService are skipped under the same
						// stopFlag rule.
						if (!s.isNonArcObjectsService() || stopFlag) {
							ServiceStatInfo[] infos = mgr.getServiceStats(
									folderName, s, serverMachines);
							for (ServiceStatInfo info : infos) {
								// Because this assignment writes the field, the debug message in
								// the catch below goes through whichever service logger was
								// fetched last.
								logger = LoggerFactory
										.getLogger(
												ServiceNameBuilder
														.buildClassicFQServiceName(
																folderName,
																s.getName(),
																s.getType()),
												PathFinder
														.getDefaultLogHomeDir(),
												PathFinder.getEtcDir(false),
												PathFinder.getDefaultStatsDir());
								// The logged value is busy plus free instances as a double; for
								// example, 3 busy and 2 free log 5.0.
								logger.log(
										Level.STAT,
										StatLogCode.INSTANCES_RUNNING,
										1.0 * (info.getBusy() + info.getFree()),
										new String[] {});
								if (stopFlag)
									break;
							}
						}
						if (stopFlag)
							break;
					}
				}
				if (stopFlag)
					return;
			}
		} catch (Exception e) {
			// Any exception from the walk is only logged at debug level and ends this run; the
			// next period starts again from the first folder.
			logger.debug(strings[2] + e);
		}

		return;
	}

}
