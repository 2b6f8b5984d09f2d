/*
 * Looks up endpoint strings for a cloud provider and region in one JSON document that holds an
 * object per provider. The document comes from a local file, then from remote locations, then from
 * a resource bundled with the class, and the first non-empty one is cached in a static field. The
 * public getters pass the provider's name and key names from the masked lookup table; getProperty
 * maps a region to a value, and findPropertyByMatch does the reverse match on an entry field. All
 * key names are unmasked once, at class initialization.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.cache.AccessCredentials;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CloudEndpointLocator
{
	public static final String BLOB_STORE_ENDPOINT = "";
	public static final String BLOB_STORE_PRIVATE_ENDPOINT = "";
	public static final String TABLE_STORE_ENDPOINT = "";
	public static final String TABLE_STORE_PRIVATE_ENDPOINT = "";
	private static final String firstDecoded = decode("");
	private static final String secondDecoded = decode("");
	private static final String thirdDecoded = decode("");
	private static final String fourthDecoded = decode("");
	private static final String fifthDecoded = decode("");
	private static final String sixthDecoded = decode("");
	private static final String seventhDecoded = decode("");

	/**
	 * Keys, messages and locations, read by index; some positions repeat the same masked text (0
	 * and 6, 2 and 14, 7 and 12), so reordering changes which key each lookup reads.
	 */
	private static final String[] lookupStrings = {
		decode("\052\166\127\022\173\051\052\173\022\153"), decode(""), decode("\053\040\165\025\160\067\066"), decode(""), decode(""),
		decode(""), decode("\052\166\127\022\173\051\052\173\022\153"), decode("\060\041"), decode(""), decode(""),
		decode(""), decode(""), decode("\060\041"), decode(""), decode("\053\040\165\025\160\067\066")
	};
	
	/**
	 * Shared by all calls and null until a load succeeds; once set, every later call returns it
	 * whatever provider or path it is given.
	 */
	private static JSONObject cachedEndpoints = null;

	/**
	 * Unmasks a string constant that is stored XOR-masked with a repeating five-value key.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		// Each char is XORed with the value picked by its index mod 5; index 7 gives 7 % 5 = 2 and
		// so uses 18. XOR undoes itself, so the same loop masks and unmasks.
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 89;
					break;
				case 1:
					mask = 69;
					break;
				case 2:
					mask = 18;
					break;
				case 3:
					mask = 124;
					break;
				default:
					mask = 31;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Static function which retrieves a bucket endpoint for a specific service
	 * region based on the regions file (local, remote or bundled).
	 * @param filepath a path to the local regions file
	 * @param region the service region that the bucket will be located
	 *        in.
	 * @return the bucket endpoint available in the Service Region
	 * @throws Exception an exception thrown if the endpoint could not be
	 *         determined.
	 */
	public static String getS3EndPoint(String filepath, String region) throws Exception
	{
		return getProperty(AccessCredentials.Provider.AMAZON.getProviderNameInRegionsFile(), region, new String[] {lookupStrings[0]}, filepath);
	}
	
	public static String getS3Region(String filepath, String s3EndpointUrl) throws Exception
	{
		// Because positions 6 and 0 are the same key, this matches on the field that getS3EndPoint
		// returns and hands back the field that getProperty matches regions by, a reverse lookup.
		return findPropertyByMatch(AccessCredentials.Provider.AMAZON.getProviderNameInRegionsFile(), lookupStrings[6], s3EndpointUrl, lookupStrings[7], filepath);
	}
	
	public static String getDynamoDBEndPoint(String filepath,String region) throws Exception
	{
		return getProperty(AccessCredentials.Provider.AMAZON.getProviderNameInRegionsFile(),region,new String[] {lookupStrings[8]},filepath);
	}
	private static String findPropertyByMatch(String provider, String matchKey,String matchValue,String valueKey, String localCloudStorageFilePath) {
		JSONObject json = loadEndpointsJson(provider, localCloudStorageFilePath);
		if (json == null) {
			throw new RuntimeException(lookupStrings[1]);
		}
		
		JSONObject regionJson = json.getJSONObject(provider);
		JSONArray buckets = regionJson.optJSONArray(lookupStrings[2]);
		if (buckets == null) return null;
		// Returns from the first entry whose match field equals the value ignoring case and that
		// has the value key; an entry without the value key is passed over.
		for (int i = 0; i < buckets.length();i++ ) {
			JSONObject bucketEntry = buckets.getJSONObject(i);
			if(bucketEntry.has(matchKey) && bucketEntry.getString(matchKey).equalsIgnoreCase(matchValue)) {
				if(bucketEntry.has(valueKey)) {
					return bucketEntry.getString(valueKey);
				}
			}
		}
		return null;
	}
	/**
	 * Returns null when the provider, its region array or a matching region is absent, or when the
	 * matching region has none of the alternates.
	 */
	public static String getProperty(
		String provider, 
		String regionId, 
		String[] altPropertyNames, 
		String localCloudStorageFilePath) 
	{
		JSONObject json = loadEndpointsJson(provider, localCloudStorageFilePath);
		if (json == null) {
			throw new RuntimeException(lookupStrings[13]);
		}

		if(!json.has(provider)) {
			return null;
		}
		JSONObject regionJson = json.getJSONObject(provider);
		JSONArray regions = regionJson.optJSONArray(lookupStrings[14]);
		if (regions == null) return null;
		
		for (int i = 0; i < regions.length();i++ ) {
			JSONObject s3RegionEntry = regions.getJSONObject(i);			
			String regionName = s3RegionEntry.optString(lookupStrings[12]);
			// regionId is the receiver, so it must not be null; the comparison ignores case.
			if (regionId.equalsIgnoreCase(regionName) ) {
				// Alternates are tried in array order: with {"a","b"} and an entry holding only
				// "b", "b" is returned.
				for(String propertyName : altPropertyNames) {
					if(s3RegionEntry.has(propertyName)) {
						return s3RegionEntry.getString(propertyName);
					}
				}
				// The search stops at the first region with that name even when it lacks every
				// alternate.
				return null;
			}
		}
		return null;
	}
	
	private static String fetchUrlContent(String url, final String bearerAuthTokenForRequest) throws Exception {
		String return_str=lookupStrings[10];
		String result=null;
		try {
			HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
			con.setRequestMethod(lookupStrings[11]);
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			// The body is read only for HTTP 200; any other status yields null, and any exception
			// is replaced by one with a fixed message and no cause.
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				result =  StreamUtil.readStringFromStream(con.getInputStream());
			}
		} catch (Exception e) {
			throw new Exception(lookupStrings[9]);
		}
		return result;
	}
	
	private static JSONObject loadEndpointsJson(
		String provider, 
		String localCloudStorageFilePath ) 
	{

		if(cachedEndpoints != null) {
			return cachedEndpoints;
		}
		
		try {
			// A missing file, an empty file or unparsable contents all fall through to the remote
			// step, since the exception is swallowed.
			String localContents = FileUtil.readFileAsString(localCloudStorageFilePath);
			if(localContents!= null && !localContents.isEmpty()) {
				cachedEndpoints = new JSONObject(localContents);
				return cachedEndpoints;
			}
		}catch(Exception e){} 
		
		// Alibaba and Huawei try their own location first, then the common one
		List<String> urls = new ArrayList<String>();
		AccessCredentials.Provider foundProvider = AccessCredentials.Provider.fromStringIgnoreCase(provider);
		if (foundProvider == AccessCredentials.Provider.ALIBABA || foundProvider == AccessCredentials.Provider.HUAWEI) {
			urls.add(lookupStrings[4]);
		}
		urls.add(lookupStrings[3]);
		// The first non-empty response that parses wins; a failing location is skipped and the
		// next one is tried.
		for(String urlStr : urls) {
			try {
				String remoteContents = fetchUrlContent(urlStr, null);
				if(remoteContents!= null && !remoteContents.isEmpty()) {
					cachedEndpoints = new JSONObject(remoteContents);
					return cachedEndpoints;
				}
			}catch(Exception e) {}
		}  
		
		InputStream is = null;
		try {
			is = FileUtil.getFileResourceAsStream(CloudEndpointLocator.class, lookupStrings[5]);
			String jarFileContents = StreamUtil.readStringFromStream(is);
			if(jarFileContents != null && !jarFileContents.isEmpty()) {
				cachedEndpoints = new JSONObject(jarFileContents);
				return cachedEndpoints;
			}
		}catch(Exception e) {
			
		}finally {
			// Closed in finally so the stream is released whether reading or parsing succeeds or
			// fails.
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		
		// Reached only when all three sources fail; both callers turn this null into a
		// RuntimeException.
		return null;
	}
}
