/*
 * Decides whether an RMI activation group may be started, by matching its exec command, command
 * path and selected system-property overrides against allowlists. The constructor fills those
 * allowlists once for the current OS, and checkExecCommand is the only public entry. Every
 * comparison runs both sides through StringUtil.normalize with LOWER and then needs an exact
 * match. Message texts and property keys come from STRINGS by index, and any failed check ends in
 * a SecurityException.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.portal.util.RMIUtil;

import java.rmi.activation.ActivationGroupDesc;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * This class is used by RMI server launcher to check for permissible commands while starting the ArcGISSOC service.
 * 
 */
public class RMIDPolicyChecker {
	
	// message texts and property keys, stored encoded
	private static final String[] STRINGS = {
			decode("\161\043\162\176\062\141\076\166\176\066\140\057\170\071\044\074\050\166\043\064\175\072\172\042\056\074\077\172\042\041\173\057\172\074\076\160\142\114\065\045\144\051\155\023\070\174\070\172\050\043\124\055\174\044\070\140\065"), decode(""), decode(""), decode("\170\055\151\061\171\140\041\166\176\044\167\076\151\065\045\074\057\160\064\062\160\055\154\065"), decode(""),
			decode(""), decode("\170\055\151\061\171\141\051\174\045\045\173\070\146\176\047\175\040\166\063\056"), decode(""), decode("\170\055\151\061\171\161\040\176\043\044\074\074\176\044\077"), decode("\170\055\151\061\171\141\051\174\045\045\173\070\146\176\047\175\040\166\063\056"),
			decode("\170\055\151\061\171\140\041\166\176\044\167\076\151\065\045\074\057\160\064\062\160\055\154\065"), decode(""), decode(""), decode("\170\055\151\061\171\161\040\176\043\044\074\074\176\044\077"), decode("\170\055\151\061\171\140\041\166\176\044\167\076\151\065\045\074\057\160\064\062\160\055\154\065"),
			decode("\170\055\151\061\171\141\051\174\045\045\173\070\146\176\047\175\040\166\063\056"), decode("\170\055\151\061\171\161\040\176\043\044\074\074\176\044\077"), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * Holds the normalized executable names for the current OS; the constructor adds them and
	 * isAllowedExecutable reads them.
	 */
	private Set<String> allowedCommandNames = new HashSet<String>();
	/**
	 * Holds normalized server-context classpaths; a set, so variants that come out equal are kept
	 * once.
	 */
	private Set<String> allowedClasspaths = new HashSet<String>();
	/**
	 * Starts empty and is replaced in the constructor by the normalized server-implementation file
	 * URL.
	 */
	private String serverImplFileUrl = "";
	private String securityPolicyFileUrl = "";
	
	/**
	 * Each char is XORed with a key chosen by its position modulo 5, cycling 18, 76, 31, 80, 87;
	 * for example index 7 gives 7 % 5 = 2 and so key 31. XOR undoes itself, so applying the same
	 * keys twice returns the input. Results are interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 18;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 80;
					break;
				default:
					key = 87;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * The checks run in a fixed order (command array, command path, then property overrides), and
	 * the first failure throws, so later checks never run for a rejected group.
	 */
	public void checkExecCommand(ActivationGroupDesc groupDesc, String[] command) throws SecurityException {
		System.out.println(STRINGS[2]);

		// check for command exec command and arguments
		if (!isAllowedCommand(command)) {
			throw new SecurityException(STRINGS[5] + Arrays.asList(command));
		}
		
		// The command path is checked on its own against the same executable set, apart from the
		// executables found in the command array.
		ActivationGroupDesc.CommandEnvironment commandEnvironment = groupDesc.getCommandEnvironment();
		if (!isAllowedExecutable(commandEnvironment.getCommandPath())) {
			throw new SecurityException(STRINGS[11] + commandEnvironment.getCommandPath());
		}
		// We do not check for the validity of the options.
		
		// system properties and security file URL
		Properties props = groupDesc.getPropertyOverrides();
		// With no property overrides, all three property checks are skipped.
		if (props != null) {
			if (props.containsKey(STRINGS[8])) {
				// should include only the predetermined values
				if (!isAllowedClasspath(props.getProperty(STRINGS[13]))) {
					throw new SecurityException(STRINGS[7] + props.getProperty(STRINGS[16]));
				}
			}
			// The server-impl URL must equal the single URL stored by the constructor, not merely
			// be one of several.
			if (props.containsKey(STRINGS[14])) {
				if (!isAllowedServerImplUrl(props.getProperty(STRINGS[10]))) {
					throw new SecurityException(STRINGS[12] + props.getProperty(STRINGS[3]));
				}
			}
			if (props.containsKey(STRINGS[9])) {
				if (!isAllowedSecurityPolicyUrl(props.getProperty(STRINGS[6]))) {
					throw new SecurityException(STRINGS[1] + props.getProperty(STRINGS[15]));
				}
			}
		}
		
		// Printed only when every check has passed.
		System.out.println(STRINGS[4]);
	}
	
	/**
	 * A null array is rejected outright.
	 */
	private boolean isAllowedCommand(String[] command) {
		if (command == null) {
			return false;
		}

		boolean commandFound = false;
		boolean argFound = false;
		
		// Both flags must be set by some element; order, position and any extra elements are not
		// checked. For example, an array whose first element is an allowed executable and whose
		// last equals STRINGS[0] passes.
		for (String s : command) {
			if (isAllowedExecutable(s)) {
				commandFound = true;
			}
			// This is a case-insensitive match, so the argument may differ from STRINGS[0] in
			// letter case.
			if (STRINGS[0].equalsIgnoreCase(s)) {
				argFound = true;
			}
		}
		
		return commandFound && argFound;
	}
	
	private boolean isAllowedExecutable(String cmdName) {
		// The input is normalized the same way as the stored names, so the membership test
		// compares like forms.
		String cmdName_normalized = StringUtil.normalize(cmdName, StringUtil.NormalizationType.LOWER);
		return allowedCommandNames.contains(cmdName_normalized);
	}
	
	private boolean isAllowedClasspath(String classpath) {
		String classpath_normalized = StringUtil.normalize(classpath, StringUtil.NormalizationType.LOWER);
		return allowedClasspaths.contains(classpath_normalized);		
	}
	
	/**
	 * The stored URL is used as the receiver, so its equals runs even when the normalized input is
	 * null.
	 */
	private boolean isAllowedServerImplUrl(String url) {
		return serverImplFileUrl.equals(StringUtil.normalize(url, StringUtil.NormalizationType.LOWER));
	}
	
	private boolean isAllowedSecurityPolicyUrl(String url) {
		return securityPolicyFileUrl.equals(StringUtil.normalize(url, StringUtil.NormalizationType.LOWER));
	}
	
	/**
	 * The constructor builds every allowlist up front, so a checker that constructs without error
	 * is ready to use.
	 */
	public RMIDPolicyChecker() {
		try {
			// Only the two executable names for the running OS are allowed, so a Linux name is
			// rejected on Windows and the reverse.
			if (OSUtil.isWindows()) {
				allowedCommandNames.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_WIN, StringUtil.NormalizationType.LOWER));
				allowedCommandNames.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_WIN_11, StringUtil.NormalizationType.LOWER));
			} else {
				allowedCommandNames.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_LINUX, StringUtil.NormalizationType.LOWER));
				allowedCommandNames.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_LINUX_11, StringUtil.NormalizationType.LOWER));
			}
			// buildServerContextClasspath is called with both flag values for each name argument:
			// STRINGS entries, two fully qualified names from ServiceNameBuilder, and the empty
			// string. That gives eight candidates, collapsed by the set if any are equal.
			allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(false, 
					STRINGS[18]), StringUtil.NormalizationType.LOWER));
			allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(true, 
					STRINGS[27]), StringUtil.NormalizationType.LOWER));
			allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(false, 
					STRINGS[22]), StringUtil.NormalizationType.LOWER));
			allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(true, 
					STRINGS[24]), StringUtil.NormalizationType.LOWER));
			allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(true, 
					ServiceNameBuilder.buildFQServiceName(STRINGS[21], 
							STRINGS[19], STRINGS[20])), 
							StringUtil.NormalizationType.LOWER));
			allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(false, 
					ServiceNameBuilder.buildFQServiceName(STRINGS[25], 
							STRINGS[17], STRINGS[23])), 
							StringUtil.NormalizationType.LOWER));
			allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(true, ""), 
					StringUtil.NormalizationType.LOWER));
			allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(false, ""), 
					StringUtil.NormalizationType.LOWER));
			serverImplFileUrl = StringUtil.normalize(ServerContextFactory.getServerImplFileURL(), StringUtil.NormalizationType.LOWER);
			// The policy URL is derived from the ArcGIS home directory and the etc directory found
			// by PathFinder.
			securityPolicyFileUrl = StringUtil.normalize(RMIUtil.getArcSOCSecurityPolicyFileURL(
					PathFinder.getArcGISHomeDir(), 
					PathFinder.getEtcDir(false)), StringUtil.NormalizationType.LOWER);
		} catch (Throwable e) {
			// Any Throwable, errors included, is logged and rethrown wrapped, so no checker exists
			// with half-filled allowlists.
			System.out.println(STRINGS[28] + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(STRINGS[29], e);
		}
		System.out.println(STRINGS[26]);
	}
}
