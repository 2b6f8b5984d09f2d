/*
 * Reads whole objects or byte ranges from Amazon S3, using a path whose first segment names the
 * bucket and whose remainder is the key. open must run before any other call: it reuses or builds
 * a client for the given credentials, then splits the path into bucket and key. Ranges that fall
 * inside the leading block of an object are served from a shared in-memory copy of that block,
 * which is fetched once per object. Other reads go straight to S3 and record the object's
 * modification time for lastModified. The client map and the object cache are static, so every
 * instance shares them, and clearAllCache empties both.
 */
package com.esri.arcgis.discovery.cache;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.esri.arcgis.discovery.util.CloudEndpointLocator;
import com.esri.arcgis.discovery.util.StreamCloser;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Reads cache data from objects stored in Amazon S3.<br>
 * Clients are shared per set of access credentials, and the leading part of
 * each object is kept in a shared in-memory cache.
 */
public class CacheRandomAccessS3File implements CacheRandomAccessFile{
	private String bucketName;
	private String key; 
	private long lastModifiedTime = -1;
	private CacheRandomAccessFileType fileType = CacheRandomAccessFileType.AMAZON_S3; 
	protected static final int MAX_CONNECTIONS = 250;
	protected static final int MAX_STREAM_CLOSER_THREADS = 20;
	/**
	 * Keyed by the credentials' toString, so any two credential objects with the same string form
	 * share one client.
	 */
	private static final Map<String,AmazonS3Client> clientCache ;
	private static final StreamCloser streamCloser;
	private static final int CACHE_MAX_SIZE = 10000;
	private static final long CACHE_EXPIRE_MINUTES = 60;
	/**
	 * Maps "bucket + separator + key" to the leading bytes of that object, holding at most 10000
	 * entries, each dropped 60 minutes after it was last accessed.
	 */
	private static final Cache<String, byte []> objectCache ;
	
	private AmazonS3Client s3Client = null;

	static {
		clientCache=new HashMap<String, AmazonS3Client>();
		streamCloser=new StreamCloser(MAX_STREAM_CLOSER_THREADS);
		objectCache = CacheBuilder.newBuilder().maximumSize(CACHE_MAX_SIZE).expireAfterAccess(CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES).build();
	}

	@Override
	public void open(String filePath,AccessCredentials accessCredentials, CacheRandomAccessFileType fileType) {
		this.fileType = fileType;
		if(clientCache.containsKey(accessCredentials.toString()))
			this.s3Client=clientCache.get(accessCredentials.toString());
		else{

			ClientConfiguration config = new ClientConfiguration();
			config.setMaxConnections(MAX_CONNECTIONS);
			config.setUseTcpKeepAlive(true);
			// Only the ACCESS_KEY type passes an explicit username and password, while any other
			// type builds the client without explicit credentials and so relies on the SDK's
			// default credential lookup.
			if(accessCredentials.getCredentialType() == AccessCredentials.CredentialType.ACCESS_KEY)
				s3Client = new AmazonS3Client(new BasicAWSCredentials(accessCredentials.getUsername(), accessCredentials.getPassword()), config) ;
			else	
				s3Client = new AmazonS3Client(config);
			//try to set the end point if possible
			try{
				// The endpoint comes from the regions file for this provider and region, and any
				// failure falls back to setting the region, but only when one is set.
				s3Client.setEndpoint( CloudEndpointLocator.getProperty(fileType.getProviderNameInRegionsFile(), accessCredentials.getRegionString(), new String[]{"s3Endpoint"},accessCredentials.getCloudStorageRegionsFilePath()));
			}
			catch (Exception e) {
				if(accessCredentials.isRegionSet())
					s3Client.setRegion(accessCredentials.getRegion());	
			}
			clientCache.put(accessCredentials.toString(), s3Client);
		}
		//drop the first character if the path starts with one of the prefixes
		String PREFIX1 = "/";
		String PREFIX2 = "\\";
		// Only one leading slash or backslash is removed, so "/tiles/a/b" becomes "tiles/a/b".
		if(filePath.startsWith(PREFIX1)||filePath.startsWith(PREFIX2)){
			filePath = filePath.substring(1);
		}

		// Example with "/" as the separator: "tiles/L05/R0000C0000.bundle" gives bucket "tiles"
		// and key "L05/R0000C0000.bundle", and any backslashes in the key become "/".
		int firstDelimiterIndex = filePath.indexOf(File.separator);
		bucketName = filePath.substring(0, firstDelimiterIndex);
		String PREFIX3="\\";
		key = filePath.substring(firstDelimiterIndex+1).replace(PREFIX3, "/");
		// Resetting the time means lastModified asks S3 again until a read on this object records
		// a fresh value.
		lastModifiedTime = -1;
	}

	@Override
	public byte[] read(final long start, final long end) throws IOException {
		//first try cache, then from S3
		GetObjectRequest rangeObjectRequest; 		
		String cacheKey = bucketName+File.separator+key;
		try {
			final long SIZE_LIMIT = 131144;
			// Here end is exclusive, matching copyOfRange, so read(100, 300) returns the 200
			// cached bytes at offsets 100 to 299.
			if( start >= 0 && end <= SIZE_LIMIT){
				// The loader runs only when the key is absent, and a checked failure inside it
				// arrives as ExecutionException, which falls through to a direct ranged read.
				byte [] tileBytes =objectCache.get(cacheKey, new Callable<byte []>() {
					@Override
					public byte[] call() throws Exception {	
						GetObjectRequest rangeObjectRequest = new GetObjectRequest(bucketName,key);
						final long DEFAULT_SIZE = SIZE_LIMIT;
						final long DEFAULT_START_OFFSET = 0;
						// S3 ranges include both ends, so this requests offsets 0 to 131144 of the
						// object.
						rangeObjectRequest.setRange(DEFAULT_START_OFFSET,DEFAULT_START_OFFSET+ DEFAULT_SIZE );
						S3Object objectPortion = s3Client.getObject(rangeObjectRequest);
						return readObjectBytes(objectPortion);
					}
				});
				return Arrays.copyOfRange(tileBytes, (int) start, (int) end);
			}
			
		} catch (ExecutionException e) {
			//return without cache
		}
		rangeObjectRequest = new GetObjectRequest(bucketName,key);
		// Subtracting one turns the exclusive end into S3's inclusive one: read(0, 200000)
		// requests offsets 0 to 199999.
		rangeObjectRequest.setRange(start, end - 1);
		S3Object objectPortion = s3Client.getObject(rangeObjectRequest);
		lastModifiedTime = objectPortion.getObjectMetadata().getLastModified().getTime();
		return readObjectBytes(objectPortion);
	}

	@Override
	public byte[] read() throws IOException{
		GetObjectRequest rangeObjectRequest = new GetObjectRequest(bucketName,key);
		S3Object objectPortion = s3Client.getObject(rangeObjectRequest);
		lastModifiedTime = objectPortion.getObjectMetadata().getLastModified().getTime();
		return readObjectBytes(objectPortion);
	}

	@Override
	public long lastModified() throws IOException{
		// A value of -1 means no uncached read has stored a time yet, so a metadata request is
		// made, and its result is not kept.
		if(lastModifiedTime!=-1)
			return lastModifiedTime;
		else{
			Date lastMod = s3Client.getObjectMetadata(bucketName, key).getLastModified();
			return lastMod.getTime();
		}
	}

	@Override
	public boolean exists() throws IOException{
		return s3Client.doesObjectExist(bucketName, key);
	}

	@Override
	public void close() throws IOException {
		//Not required no stream
	}

	/**
	 * Reads the entire content stream into an array and wraps any failure in IOException. The
	 * object is then handed to the shared closer, or closed directly when no closer exists.
	 */
	private byte[] readObjectBytes(S3Object s3Object) throws IOException{
		InputStream objectInStream = null;
		byte objectBytes[]=null;
		try {
			objectInStream = s3Object.getObjectContent();
			objectBytes = StreamUtil.readBytesFromStream(objectInStream);
		} catch (Exception e) {
			throw new IOException(e);
		}finally
		{
			if(s3Object != null)
			{
				if(streamCloser != null)
					streamCloser.close(s3Object);
				else 
					s3Object.close();
			}
		}
		return objectBytes;
	}

	/**
	 * Prints each key and its size, one page of the listing at a time, advancing by marker while
	 * the listing reports more results.
	 */
	protected void printKeys(String bucketName){
		ListObjectsRequest listRequest = new ListObjectsRequest().withBucketName(bucketName);
		ObjectListing objectListing;
		do 
		{
			objectListing = s3Client.listObjects(listRequest);
			for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
				System.out.println("" + objectSummary.getKey() + ""
						+ "" + objectSummary.getSize() 
						+ "");
			}
			listRequest.setMarker(objectListing.getNextMarker());
		} while (objectListing.isTruncated());
	}

	/**
	 * Clears the shared object cache and the shared client cache.
	 */
	public static void clearAllCache(){
		// After clients are cleared, the next open builds a new client for its credentials.
		if( objectCache != null ){
			objectCache.invalidateAll();
		}
		if( clientCache != null) {
			clientCache.clear();
		}
		
	}

	@Override
	public void clearCache() {
		CacheRandomAccessS3File.clearAllCache();
		
	}

}
