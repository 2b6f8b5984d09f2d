package com.esri.arcgis.discovery.admin.uploads;

/**
 * An item uploaded to the site, or a package the site created, such as a KMZ file: its id, its file name and the path
 * of its file on the server.
 */
public class Item
{
	private String itemID = null;
	private String itemName = null;
	private String pathOnServer = null;

	public Item(String itemID, String itemName)
	{
		this.itemID = itemID;
		this.itemName = itemName;
	}

	public String getItemID()
	{
		return itemID;
	}

	public void setItemID(String itemID)
	{
		this.itemID = itemID;
	}

	public String getItemName()
	{
		return itemName;
	}

	public String getPathOnServer()
	{
		return pathOnServer;
	}

	public void setPathOnServer(String pathOnServer)
	{
		this.pathOnServer = pathOnServer;
	}
}
