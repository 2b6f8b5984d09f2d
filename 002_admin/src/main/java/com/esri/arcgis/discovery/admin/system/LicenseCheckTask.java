/*
 * Runs the owner's license check as a Runnable. Any AdminException is logged at debug level
 * through the owner's logger, with a prefix and its stack, instead of leaving run.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;

class LicenseCheckTask implements Runnable {
	final LicenseManager owner;
	private final static String logPrefix = unmask("");

	LicenseCheckTask(LicenseManager owner) {
		this.owner = owner;
	}

	// Strings are stored XOR-masked with a repeating five-character key
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 111;
					break;
				case 3:
					key = 3;
					break;
				default:
					key = 112;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void run() {
		try {
			owner.checkLicense();
		} catch (AdminException ex) {
			// The message line carries the prefix, and the next call logs the exception itself.
			owner.logger.debug(logPrefix + ex.getLocalizedMessage());
			owner.logger.debug(ex);
		}
	}
}
