package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Starts the Tomcat web server installed in a folder.
 */
public class WebServerUtil
{
	/** Runs the web server's start script, which starts the server in the background. */
	public static void startServer(String webServerHomeDir) throws Exception
	{
		File script = new File(webServerHomeDir, "bin" + File.separator + (OSUtil.isWindows() ? "startup.bat" : "startup.sh"));
		Process process = new ProcessBuilder(script.getPath()).directory(new File(webServerHomeDir)).inheritIO().start();
		if (process.waitFor() != 0)
			throw new Exception(script.getPath() + " exited with " + process.exitValue());
	}
}
