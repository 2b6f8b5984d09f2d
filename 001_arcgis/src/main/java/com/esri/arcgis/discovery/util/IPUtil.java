package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

/**
 * Host name and port helpers.
 */
public class IPUtil
{
	/**
	 * @return the fully qualified name of this machine, in upper case
	 */
	public static String getFQLocalHost()
	{
		try
		{
			return InetAddress.getLocalHost().getCanonicalHostName().toUpperCase();
		}
		catch (UnknownHostException e)
		{
			return "LOCALHOST";
		}
	}

	/**
	 * @param port a TCP port
	 * @return true if nothing listens on the port on this machine
	 */
	public static boolean isPortAvailable(int port)
	{
		try (ServerSocket socket = new ServerSocket())
		{
			socket.setReuseAddress(false);
			socket.bind(new InetSocketAddress(port));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
