/*
 * Filters files for listing under a SystemManager. Every path that is not a regular file,
 * including directories, is accepted. A regular file is rejected if its name exactly matches the
 * first excluded name or ends with the second.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class ManagedFileFilter implements FileFilter {
	final SystemManager owner;
	private static final String[] excludedNames = { unmask("\141\042\063\026\160\177\054\045\020\160\045\051\060\021"), unmask("\045\041\076\006\150") };

	ManagedFileFilter(SystemManager owner) {
		this.owner = owner;
	}

	// Strings are stored XOR-masked with a repeating five-character key
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 81;
					break;
				case 3:
					key = 101;
					break;
				default:
					key = 3;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public boolean accept(File pathname) {
		// Returning true for directories lets callers continue into them.
		if (!pathname.isFile()) {
			return true;
		}

		String name = pathname.getName();
		if (name.equals(excludedNames[0]) || name.endsWith(excludedNames[1])) {
			return false;
		}
		return true;
	}
}
