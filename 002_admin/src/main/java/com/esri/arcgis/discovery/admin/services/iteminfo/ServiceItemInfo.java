package com.esri.arcgis.discovery.admin.services.iteminfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The item information of a service (title, description, tags ...), a JSON object, and the files uploaded with it
 * (such as its thumbnail).
 */
public class ServiceItemInfo
{
	private static final String THUMBNAIL = "thumbnail";

	private final JSONObject info;
	private InputStream thumbnailData = null;

	public ServiceItemInfo(String json)
	{
		info = new JSONObject(json);
	}

	/** @return the item information's fields, JSON arrays and objects as lists and maps */
	public static Map<String, Object> toMap(ServiceItemInfo itemInfo)
	{
		return itemInfo.info.toMap();
	}

	/** Names the thumbnail file, in the field thumbnail. */
	public void setThumbnailFilename(String filename)
	{
		info.put(THUMBNAIL, filename);
	}

	/** @return the content of the thumbnail to upload with the item information, or null */
	public InputStream getThumbnailData()
	{
		return thumbnailData;
	}

	public void setThumbnailData(InputStream thumbnailData)
	{
		this.thumbnailData = thumbnailData;
	}

	/** @return the thumbnail file's name, or null */
	public String getThumbnailFilename()
	{
		return info.optString(THUMBNAIL, null);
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
