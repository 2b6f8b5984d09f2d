package com.esri.arcgis.discovery.servicelib;

/**
 * The product a server context and its services run as.
 */
public enum EsriProductCode
{
	SERVER(30);

	public static boolean flag;

	private final int code;

	private EsriProductCode(int code)
	{
		this.code = code;
	}

	/** @return the product's code, as the engine's initializer takes it */
	public int toInt()
	{
		return code;
	}
}
