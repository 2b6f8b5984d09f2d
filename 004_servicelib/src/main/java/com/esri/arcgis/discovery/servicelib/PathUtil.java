/*
 * Builds log directory paths under a home directory. The services-level path is the home
 * directory, then the fully qualified local host name, then a fixed directory name. A per-service
 * path adds an optional folder and the service name joined to its type, and creates that directory
 * on disk.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;

public class PathUtil
{
	private static final String servicesDirName = decode("");
	
	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 46;
					break;
				case 1:
					key = 123;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 71;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public static String getServiceLogDir(String homeDir, String folder, String servicename, String servicetype)
	{
		String dirPath = getServicesLogDir(homeDir);
		
		if(folder != null)
		{
			dirPath += File.separator + folder ;
		}
		
		dirPath += File.separator + servicename + "" + servicetype ;
		
		// mkdirs creates any missing parent directories; its result is ignored, so the path is
		// returned even if creation fails.
		new File(dirPath).mkdirs();		
		
		return dirPath;
	}
	
	public static String getServicesLogDir(String homeDir)
	{
		try
		{
			// A separator is appended only when it is absent, so the path never gets a doubled
			// separator; a null homeDir throws here and is rethrown unchecked below.
			if(!homeDir.endsWith(File.separator))
			{
				homeDir = homeDir + File.separator;
			}
		
			String dirPath = homeDir + IPUtil.getFQLocalHost() + File.separator ;
			dirPath += servicesDirName + File.separator;
			
			return dirPath;
		}
		catch(Exception ex)
		{
			// Any exception, including one from the host name lookup, is rethrown unchecked, so
			// callers need not declare it.
			throw new RuntimeException(ex);
		}
	}
	
}
