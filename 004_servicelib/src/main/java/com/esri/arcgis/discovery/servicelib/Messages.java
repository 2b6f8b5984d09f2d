/*
 * Looks up text by key in a resource bundle that is loaded once, when the class initializes. A key
 * missing from the bundle yields the key wrapped in exclamation marks rather than an exception.
 */
package com.esri.arcgis.discovery.servicelib;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String label = decode("");
	
	private static final ResourceBundle bundle = ResourceBundle.getBundle(decode(""));
	
	private Messages()
	{
	}
	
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
					key = 99;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 126;
					break;
				default:
					key = 16;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public static String getString(String key)
	{
		try
		{
			return bundle.getString(key);
		}
		catch(MissingResourceException e)
		{
			// For example, a missing key "title" comes back as "!title!".
			return '!' + key + '!';
		}
	}
}
