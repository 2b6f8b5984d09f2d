/*
 * Builds and parses service names in two forms: a slash-separated lookup path made of a prefix, an
 * optional folder, a type and a name, and a folder/name.type string. The prefix, the catalog and
 * cache manager names and the separator used to split names come from lookupStrings, which the
 * static block fills once at class load. The validate methods reject empty names and any name that
 * contains a character from the two arrays, and they wrap each failure in a CommonLogCode message.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

public class ServiceNameBuilder
{
	public static final String ESRI = "esri";
	public static final String SERVICES = "services";
	public static final String JNDI_NAME_SEPARATOR = "";
	public static final String CATALOG_SERVICE_JNDI_NAME = "esri/util/ServiceCatalog";
	public static final String CACHE_MANAGER_JNDI_NAME = "esri/util/CacheManager";
	/**
	 * Despite the name, checkNameChars rejects any name that contains one of these characters.
	 * Both arrays hold the same set.
	 */
	private static final char[] validServiceNameChars = new char[] { ' ', '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', '\\', ']', '^', '`', '{', '|', '}' };
	private static final char[] validFolderNameChars = new char[] { ' ', '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', '\\', ']', '^', '`', '{', '|', '}' };

	private static final String[] lookupStrings;

	// decodes the obfuscated string table
	static
	{
		String[] encoded = new String[] { "\003\051", "\072\164\170\070\106\052\163\143\075\106\034\146\151\071\014\022\146\144\060\016\072\165", "\072\164\170\070\106\054\142\170\047\000\074\142\171\176", "\034\146\176\060\005\060\140\131\064\033\051\142\170", "\072\164\170\070\106\052\163\143\075\106\014\142\170\047\000\074\142\111\060\035\076\153\145\066" };
		lookupStrings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			lookupStrings[n] = decode(encoded[n]);
		}
	}

	/**
	 * XORs each char with a key that repeats every five positions, then interns the result.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 95;
					break;
				case 1:
					key = 7;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 81;
					break;
				default:
					key = 105;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static String getServiceLookupName(String folderName, String serviceName, String serviceType)
	{
		// Null, empty and "/" all mean no folder. A type equal to lookupStrings[3], ignoring case,
		// returns the catalog name whatever the folder and service name are.
		if ((folderName == null) || (folderName.equalsIgnoreCase("")) || (folderName.equalsIgnoreCase("/")))
			folderName = null;
		if (serviceType.equalsIgnoreCase(lookupStrings[3]))
		{
			return getServiceCatalogName();
		}
		// The result is prefix + folder/ + type/ + name. For example, folder Maps, type MapServer
		// and name World give prefix + "Maps/MapServer/World".
		String folderAndServiceName = lookupStrings[2];
		if (folderName != null)
			folderAndServiceName = folderAndServiceName + folderName + "/";
		folderAndServiceName = folderAndServiceName + serviceType.toString() + "/";
		folderAndServiceName = folderAndServiceName + serviceName;

		return folderAndServiceName;
	}

	public static String getServiceCatalogName()
	{
		return lookupStrings[4];
	}

	public static String getCacheManagerName()
	{
		return lookupStrings[1];
	}

	public static String buildFQServiceName(String location, String serviceName, String serviceType)
	{
		Args.checkForNull(serviceName);

		StringBuilder sb = new StringBuilder();
		// The location is skipped when it is null, empty or "/", and the dot and type are skipped
		// when the type is null or empty. ("Maps","World","MapServer") gives
		// "Maps/World.MapServer", and ("/","World",null) gives "World".
		if ((location != null) && (!location.equals("")) && (!location.equals("/")))
		{
			sb.append(location);
			sb.append("/");
		}
		sb.append(serviceName);
		if ((serviceType != null) && (!serviceType.equals("")))
		{
			sb.append(".");
			sb.append(serviceType);
		}
		return sb.toString();
	}

	public static String buildFQServiceNameKey(String location, String serviceName, String serviceType)
	{
		// Lower-casing makes names that differ only in case map to the same key.
		return buildFQServiceName(location, serviceName, serviceType).toLowerCase();
	}

	public static String buildClassicFQServiceName(String location, String serviceName, String serviceType)
	{
		// Produces the same format as buildFQServiceName, but by concatenation and without the
		// serviceName check.
		String fqServiceName = "";
		if ((location != null) && (!location.equals("")) && (!location.equals("/")))
		{
			fqServiceName = location + "/";
		}
		fqServiceName = fqServiceName + serviceName;
		if ((serviceType != null) && (!serviceType.equals("")))
		{
			fqServiceName = fqServiceName + "." + serviceType;
		}

		return fqServiceName;
	}

	public static String[] splitClassicFQServiceName(String fqServiceName)
	{
		String[] result = new String[3];

		// String.split treats the separator as a regular expression. The type is set only when the
		// split yields exactly two parts.
		String[] nameAndType = fqServiceName.split(lookupStrings[0]);
		if (nameAndType.length == 2)
		{
			result[2] = nameAndType[1];
		}

		String[] folderAndService = nameAndType[0].split("/");
		// With more than one slash, only the first segment is kept, as the service name. The
		// result order is folder, service, type, with null where a part is absent.
		if (folderAndService.length == 2)
		{
			result[0] = folderAndService[0];
			result[1] = folderAndService[1];
		}
		else
		{
			result[1] = folderAndService[0];
		}
		return result;
	}

	public static String[] splitServiceLookupName(String serviceLookupName)
	{
		String[] result = new String[3];

		String[] lookupNameParts = serviceLookupName.split("/");
		// Four parts mean no folder and five mean one is present. For example,
		// "a/b/Maps/MapServer/World" gives folder Maps, service World and type MapServer; any
		// other count leaves all three null.
		if (lookupNameParts.length == 4)
		{
			result[1] = lookupNameParts[3];
			result[2] = lookupNameParts[2];
		}
		if (lookupNameParts.length == 5)
		{
			result[0] = lookupNameParts[2];
			result[1] = lookupNameParts[4];
			result[2] = lookupNameParts[3];
		}
		return result;
	}

	public static void validateServiceName(String serviceName) throws Exception
	{
		try
		{
			checkNameChars(serviceName, validServiceNameChars);
		}
		catch (Exception ex)
		{
			throw new Exception(CommonLogCode.INVALID_SVC_NAME.params(new Object[] { ex.getMessage() }).message());
		}
	}

	public static void validateFolderName(String folderName) throws Exception
	{
		try
		{
			// The root "/" is accepted. A null name throws on this comparison and, once caught
			// below, is reported as an invalid folder name.
			if (folderName.equalsIgnoreCase("/"))
				return;
			checkNameChars(folderName, validFolderNameChars);
		}
		catch (Exception ex)
		{
			throw new Exception(CommonLogCode.INVALID_FOLDER_NAME.params(new Object[] { ex.getMessage() }).message());
		}
	}

	private static void checkNameChars(String nameToTest, char[] charsToTestFor) throws Exception
	{
		// A null or empty name fails first. Otherwise the first listed character that is found is
		// the one reported, so "a/b" reports '/'.
		if ((nameToTest == null) || (nameToTest.length() == 0))
		{
			throw new Exception(CommonLogCode.EMPTY_NAME.message());
		}
		for (int i = 0; i < nameToTest.length(); i++)
		{
			char inputCharacter = nameToTest.charAt(i);
			for (int j = 0; j < charsToTestFor.length; j++)
			{
				if (charsToTestFor[j] == inputCharacter)
				{
					throw new Exception(CommonLogCode.ILLEGAL_CHAR_IN_NAME.params(new Object[] { Character.valueOf(charsToTestFor[j]) }).message());
				}
			}
		}
	}
}
