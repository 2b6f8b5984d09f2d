package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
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

	/** @return true if the name resolves to an address */
	public static boolean isValidHost(String machineName)
	{
		try
		{
			InetAddress.getByName(machineName);
			return true;
		}
		catch (UnknownHostException e)
		{
			return false;
		}
	}

	/** @return true if the name or address names this machine */
	public static boolean isLocalHost(String machineName)
	{
		try
		{
			InetAddress address = InetAddress.getByName(machineName);
			return address.isLoopbackAddress() || address.isAnyLocalAddress()
					|| java.net.NetworkInterface.getByInetAddress(address) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** @return true if the name is one of this machine's names or addresses */
	public static boolean isValidNameForLocalHost(String machineName) throws Exception
	{
		for (String name : getAllNamesForLocalHost())
			if (name.equalsIgnoreCase(machineName))
				return true;
		return getAllIPsForLocalHost().contains(machineName);
	}

	/** @return the addresses of this machine's network interfaces */
	public static java.util.List<String> getAllIPsForLocalHost() throws Exception
	{
		java.util.List<String> ips = new java.util.ArrayList<String>();
		for (java.net.NetworkInterface nic : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : java.util.Collections.list(nic.getInetAddresses()))
				ips.add(address.getHostAddress());
		return ips;
	}

	/** @return the host names of this machine's network interfaces' addresses */
	public static java.util.List<String> getAllNamesForLocalHost() throws Exception
	{
		java.util.List<String> names = new java.util.ArrayList<String>();
		names.add(getFQLocalHost());
		for (String ip : getAllIPsForLocalHost())
		{
			String name = InetAddress.getByName(ip).getCanonicalHostName();
			if (!names.contains(name))
				names.add(name);
		}
		return names;
	}

	/** @return the name of this machine's operating system */
	public static String getPlatformString()
	{
		return System.getProperty("os.name");
	}

	/** @return true if the two names or addresses name the same host */
	public static boolean isHostIdentical(String host1, String host2)
	{
		try
		{
			return host1.equalsIgnoreCase(host2) || InetAddress.getByName(host1).equals(InetAddress.getByName(host2));
		}
		catch (UnknownHostException e)
		{
			return false;
		}
	}

	/** @return true if the port of this machine cannot be bound to receive on the multicast address */
	public static boolean isMulticastIPInUse(String address, int port)
	{
		try (MulticastSocket socket = new MulticastSocket(null))
		{
			socket.bind(new InetSocketAddress(port));
			return false;
		}
		catch (IOException e)
		{
			return true;
		}
	}

	/**
	 * @param lastIP the last IPv4 address of the range
	 * @return the IPv4 address after the one given, or null past the last of the range
	 */
	public static String getNextIP(String ip, String lastIP)
	{
		long next = toLong(ip) + 1;
		if (next > toLong(lastIP))
			return null;
		return (next >> 24 & 255) + "." + (next >> 16 & 255) + "." + (next >> 8 & 255) + "." + (next & 255);
	}

	private static long toLong(String ip)
	{
		long value = 0;
		for (String part : ip.split("\\."))
			value = value << 8 | Long.parseLong(part);
		return value;
	}
}
