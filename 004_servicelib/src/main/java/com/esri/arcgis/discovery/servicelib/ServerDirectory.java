/*
 * Serializable record of a server directory: a required path and type plus an optional URL and
 * description. The constructor rejects a null path or type through Args.checkForNull. The setters
 * assign without any check.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;

public class ServerDirectory implements Serializable 
{	
	private static final long serialVersionUID = 1L;
	
	private String path=null;
	private String url=null;
	private String description=null;
	private ServerDirectoryType type=null;
	
	/**
	 * Argument names passed to the constructor's null checks: index 0 for the path and index 1 for
	 * the type.
	 */
	private static final String[] argNames = {decode(""), decode("")};	
	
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
					key = 35;
					break;
				case 1:
					key = 121;
					break;
				case 2:
					key = 32;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 97;
					break;
			}
			// Each character is XORed with the key chosen by its index modulo 5, so running the
			// same routine on the result restores the input. Interning makes equal results share
			// one instance.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public ServerDirectory(String serverdir,String url,String description,ServerDirectoryType type )
	{
		Args.checkForNull(argNames[0], serverdir);
		Args.checkForNull(argNames[1], type);
		this.path = serverdir;
		this.url = url;
		this.description = description;
		this.type = type;
	}

	public String getPath() 
	{
		return path;
	}

	public void setPath(String path) 
	{
		this.path = path;
	}

	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public ServerDirectoryType getType() 
	{
		return type;
	}

	public void setType(ServerDirectoryType type) 
	{
		this.type = type;
	}	
}
