/*
 * Runs on non-Windows machines as a periodic node agent task that compares the count of open file
 * handles with the open-file limit and logs at a severity that rises with their ratio. Each count
 * comes from ProcessUtil.runIntCommand on a three-part command built from the decoded constants,
 * and a second command is tried when the first gives 0. load reads an optional interval override,
 * and the other lifecycle hooks do nothing.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.util.Map;

public class UlimitMonitor extends NodeAgentPeriodicTask implements
		NodeAgentPlugin {

	private static final String reservedText;
	private static final String spareText;
	/**
	 * Both counts are kept in fields and are overwritten at the start of every run.
	 */
	private int maxOpenFiles = 0;
	private int openFiles = 0;
	private Logger logger = null;
	/**
	 * Defaults to 10 unless load finds the interval argument.
	 */
	private long periodicInterval = defaultCheckInterval;

	/**
	 * Index 12 is the plugin name and indexes 13 and 14 hold the interval argument key; the rest
	 * form the two pairs of commands used in run.
	 */
	private static final String[] strings = new String[15];
	private static final long defaultCheckInterval = 10;

	static {
		reservedText = decode("");
		spareText = decode("");
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decode(new String[] {
			"\154\140", "\154\140", "\154\140", "\156\141\144\000\105\062\153",
			"\154\140", "\064\157\144\003\003\065\043\040\000", "\055\160\055\101\032\063\154\156\101\116\021\123\104\052\105\047\147\055\022\112\066\140\055\103\006", "\064\157\144\003\003\065\043\040\000",
			"\043\142\176\006", "\055\160\142\010\112\154\163\055\112\072\021\112\111\116\026\141\164\156\116\107\055", "\156\141\144\000\105\062\153", "\043\142\176\006",
			"\024\157\144\003\003\065\116\142\000\003\065\154\177", "\061\146\177\007\005\045\152\156\047\004\065\146\177\030\013\055", "\061\146\177\007\005\045\152\156\047\004\065\146\177\030\013\055" }[i]);
		}
	}

	/**
	 * Decodes an XOR-obfuscated string constant.
	 */
	private static String decode(String encoded) {
		// Uses the same position-mod-5 XOR scheme as its sibling plugins but with its own masks;
		// for example, position 3 uses 110.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 65;
				break;
			case 1:
				mask = 3;
				break;
			case 2:
				mask = 13;
				break;
			case 3:
				mask = 110;
				break;
			default:
				mask = 106;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public String getName() {
		return strings[12];
	}

	@Override
	public void load(Map<String, String> args, NodeAgentContext context)
			throws NodeAgentException {
		try {
			logger = context.getLogger();
			// As with the other plugins, a value that is not a number throws NumberFormatException
			// from Long.parseLong.
			if (args.containsKey(strings[14])) {
				periodicInterval = Long.parseLong(args.get(strings[13]));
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
		// Only non-Windows machines register as periodic; run still checks the OS again and
		// returns early on Windows.
		if (!OSUtil.isWindows()) {
			return true;
		}

		return false;
	}

	@Override
	public long getPeriodicInterval() {
		return periodicInterval;
	}

	@Override
	public void run() {
		boolean flag = ProcessMonitor.stopFlag;

		if (OSUtil.isWindows())
			return;

		// The trailing argument is 0 here, and in the retry it is maxOpenFiles, which is also 0 at
		// that point; a 0 result is what triggers the second command.
		maxOpenFiles = ProcessUtil.runIntCommand(new String[] { strings[3],
				strings[2], strings[7] }, 0);
		if (maxOpenFiles == 0)
			maxOpenFiles = ProcessUtil.runIntCommand(new String[] { strings[8],
					strings[4], strings[5] }, maxOpenFiles);

		openFiles = ProcessUtil.runIntCommand(new String[] { strings[10],
				strings[0], strings[6] }, 0);
		if (openFiles == 0) {
			openFiles = ProcessUtil.runIntCommand(new String[] { strings[11],
					strings[1], strings[9] }, openFiles);
		}
		// The limits are computed as doubles: with a limit of 1024, 922 or more open files is
		// SEVERE and 820 or more is WARNING; if the limit stays 0, any positive count passes both
		// tests.
		if (openFiles > 0.9 * maxOpenFiles) {
			logger.log(Level.SEVERE, NodeAgentLogCode.TOO_MANY_OPEN_FILES
					.params(new Object[] { Integer.valueOf(openFiles),
							Integer.valueOf(maxOpenFiles) }),
					new String[] {});
			// Unless stopFlag was set when the run began, returns after the SEVERE entry so that
			// no WARNING or VERBOSE entry follows it.
			if (!flag)
				return;
		}
		if (openFiles > 0.8 * maxOpenFiles) {
			logger.log(Level.WARNING, NodeAgentLogCode.TOO_MANY_OPEN_FILES
					.params(new Object[] { Integer.valueOf(openFiles),
							Integer.valueOf(maxOpenFiles) }),
					new String[] {});
			if (!flag)
				return;
		}

		// Reached below 80% of the limit, or when stopFlag was set, and records the usage at
		// VERBOSE.
		logger.log(Level.VERBOSE, NodeAgentLogCode.FILE_HANDLES_USED
				.params(new Object[] { Integer.valueOf(openFiles),
						Integer.valueOf(maxOpenFiles) }),
				new String[] {});
	}

}
