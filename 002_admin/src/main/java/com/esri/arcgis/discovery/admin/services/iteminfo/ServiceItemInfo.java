package com.esri.arcgis.discovery.admin.services.iteminfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The item information of a service (title, description, tags ...), a JSON object, and the files uploaded with it
 * (such as its thumbnail).
 */
public class ServiceItemInfo
{
	private final JSONObject info;

	public ServiceItemInfo(String json)
	{
		info = new JSONObject(json);
	}

	/** @return the item information as JSON text */
	@Override
	public String toString()
	{
		return info.toString();
	}

	/**
	 * A file uploaded with the item information, open for reading.
	 */
	public static class UploadContent implements Closeable
	{
		private final InputStream contentStream;

		public UploadContent(InputStream contentStream)
		{
			this.contentStream = contentStream;
		}

		public InputStream getContentStream()
		{
			return contentStream;
		}

		public void close() throws IOException
		{
			contentStream.close();
		}
	}
}
