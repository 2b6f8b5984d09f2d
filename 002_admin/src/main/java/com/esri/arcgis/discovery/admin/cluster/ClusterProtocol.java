package com.esri.arcgis.discovery.admin.cluster;

/**
 * The protocol with which the machines of a cluster talk to each other: a TCP port, or a multicast address and
 * port. A port not given is -1, an address not given null.
 */
public class ClusterProtocol
{
	private final ClusterProtocolType type;
	private int tcpClusterPort = -1;
	private String udpMcastAddress = null;
	private int udpMcastPort = -1;

	public ClusterProtocol(ClusterProtocolType type)
	{
		this.type = type;
	}

	public ClusterProtocolType getType()
	{
		return type;
	}

	public int getTCPClusterPort()
	{
		return tcpClusterPort;
	}

	public void setTCPClusterPort(int tcpClusterPort)
	{
		this.tcpClusterPort = tcpClusterPort;
	}

	public String getUDPMcastAddress()
	{
		return udpMcastAddress;
	}

	public void setUDPMcastAddress(String udpMcastAddress)
	{
		this.udpMcastAddress = udpMcastAddress;
	}

	public int getUDPMcastPort()
	{
		return udpMcastPort;
	}

	public void setUDPMcastPort(int udpMcastPort)
	{
		this.udpMcastPort = udpMcastPort;
	}
}
