/*
 * Scans a directory only for a side effect. For each file whose name ends with the suffix, it
 * finds the matching data file in the same directory and deletes the suffixed file if that data
 * file does not exist. It always returns false, so the listing it is used with comes back empty.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class OrphanFileFilter implements FileFilter {
	/**
	 * Both entries unmask the same literal, so the suffix tested and the suffix cut at are the
	 * same.
	 */
	private static final String[] fileSuffixes = { unmask("\023\060\121\120\010"), unmask("\023\060\121\120\010") };
	final ServerDirectoryCleaner owner;

	OrphanFileFilter(ServerDirectoryCleaner owner) {
		this.owner = owner;
	}

	// Strings are stored XOR-masked with a repeating five-character key
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 61;
					break;
				case 1:
					key = 92;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 99;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public boolean accept(File file) {
		String fileName = file.getName();
		if (fileName.endsWith(fileSuffixes[1])) {
			// The data file's name is the name cut at the first occurrence of the suffix, so a
			// name like xSyS (suffix S) maps to x.
			File dataFile = new File(file.getParentFile().getAbsolutePath() + File.separator + fileName.substring(0, fileName.indexOf(fileSuffixes[0])));
			if (!dataFile.exists()) {
				file.delete();
			}
		}
		return false;
	}
}
