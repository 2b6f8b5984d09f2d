/*
 * Reads Alibaba OSS objects as random-access tile sources. A static map shares one OSSClient per
 * credential string across instances, and a static Guava cache keeps the first 131144 bytes of
 * each object, so small reads near the start skip a network call. open resolves or reuses the
 * client and splits the path into bucket and object key, which the read, lastModified and exists
 * methods then use. Ranged uncached and whole reads record the last-modified time, so lastModified
 * can answer without a metadata request.
 */
package com.esri.arcgis.discovery.cache;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.esri.arcgis.discovery.util.CloudEndpointLocator;
import com.esri.arcgis.discovery.util.StreamCloser;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class CacheRandomAccessOSSFile implements CacheRandomAccessFile {

	private String objectKey ;
	private String bucketName;
	/**
	 * -1 means unknown; open resets it and uncached reads set it.
	 */
	private long lastModifiedTime = -1l;
	private CacheRandomAccessFileType fileType = CacheRandomAccessFileType.ALIBABA_OSS;
	/**
	 * Keyed by credential.toString(); a hit in open reuses the stored client instead of building a
	 * new one.
	 */
	private static final Map<String, OSSClient> clientCache = new HashMap();
	protected static final int MAX_CONNECTIONS = 250;
	       private OSSClient client = null;
	       protected static final int MAX_STREAM_CLOSER_THREADS = 20;
	       private static final StreamCloser streamCloser = new StreamCloser(MAX_STREAM_CLOSER_THREADS);

	        private static final int MAX_CACHE_ENTRIES = 10000;
	        private static final long CACHE_EXPIRE_MINUTES = 60L;
	        /**
	         * Keyed by bucket, separator and object key; holds at most 10000 prefixes and drops
	         * any left unread for 60 minutes.
	         */
	        private static final Cache<String, byte[]> byteCache = CacheBuilder.newBuilder().maximumSize(MAX_CACHE_ENTRIES).expireAfterAccess(CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES).build();
	        /**
	         * Filled once by the static block; entries 0 and 1 build the endpoint, and entries 2
	         * to 4 frame the printKeys output.
	         */
	        private static final String[] lookupStrings;

	 
	@Override
	public void open(String filePath, AccessCredentials credential, CacheRandomAccessFileType type) {
			 
		this.fileType = type;

		// A new client is built only for access-key credentials. Its endpoint is lookupStrings[0]
		// followed by the value CloudEndpointLocator finds for this provider and region under key
		// lookupStrings[1] in the regions file.
		if(!clientCache.containsKey(credential.toString())) {
			if (credential.getCredentialType() == AccessCredentials.CredentialType.ACCESS_KEY) {
				String endPoint = lookupStrings[0] + CloudEndpointLocator.getProperty(type.getProviderNameInRegionsFile(), credential.getRegionString(),
		                new String[]{
		                lookupStrings[1]}, credential.getCloudStorageRegionsFilePath());			 
				client = new OSSClient(endPoint, credential.getUsername(),
		                        credential.getPassword());
			}
		}else{
			client = clientCache.get(credential.toString());
		}
		// Stores the resolved client so later opens with the same credential string take the reuse
		// branch.
		clientCache.put(credential.toString(), client);
		
		// Same split as the Azure source: strip one leading slash, bucket before the first
		// platform separator, key after it with backslashes made forward slashes.
		if(filePath.startsWith("/") || filePath.startsWith("\\")) {
			filePath = filePath.substring(1);
		}
		int indx = filePath.indexOf(File.separator);
		bucketName = filePath.substring(0, indx);
		objectKey = filePath.substring(indx + 1).replace( "\\", "/");
		lastModifiedTime=-1l;
		 	}

	 

	@Override
	public byte[] read(final long startPos, final long endPos) throws IOException {
		// A request inside the first 131144 bytes is served from the cached prefix. The first such
		// read of an object fetches bytes 0 to 131143 inclusive, and read(100, 200) then returns a
		// copy of cached bytes 100 to 199 without another request.
		if (startPos >= 0L && endPos <= 131144L) {
			try {
				final String cacheKey = this.bucketName + File.separator + this.objectKey;
				byte[] firstBytes = CacheRandomAccessOSSFile.byteCache.get(cacheKey, new Callable<byte[]>() {
					@Override
					public byte[] call() throws Exception {
						GetObjectRequest getRequest = new GetObjectRequest(bucketName, objectKey);
						getRequest.setRange(0L, 131143L);
						OSSObject object = client.getObject(getRequest);
						return readObjectBytes(object);
					}
				});
				return Arrays.copyOfRange(firstBytes, (int) startPos, (int) endPos);

			}  catch (ExecutionException e) {
			}
	
		}
		GetObjectRequest getRequest = new GetObjectRequest(this.bucketName, this.objectKey);
		// OSS ranges are inclusive at both ends, so endPos - 1 keeps endPos exclusive, matching
		// the cached path.
		getRequest.setRange(startPos, endPos - 1L);
		OSSObject object = this.client.getObject(getRequest);
		this.lastModifiedTime = object.getObjectMetadata().getLastModified().getTime();
		return readObjectBytes(object);
	}
	
	

	@Override
	public byte[] read() throws IOException {

		GetObjectRequest getRequest = new GetObjectRequest(this.bucketName, this.objectKey);
		OSSObject object = this.client.getObject(getRequest);	
		this.lastModifiedTime = object.getObjectMetadata().getLastModified().getTime();
		return readObjectBytes(object);
		 
	}

	 
	public long lastModified() throws IOException {
		// Uses the time recorded by the last uncached read when there is one, skipping a metadata
		// request.
		if(this.lastModifiedTime!=-1l) return this.lastModifiedTime;
		
		ObjectMetadata metadata = this.client.getObjectMetadata(this.bucketName, this.objectKey);
		return metadata.getLastModified().getTime();
	}

	 
	public boolean exists() throws IOException {
	 
		return client.doesObjectExist(this.bucketName, this.objectKey);
		
	 
	}

	 
	 
	/**
	 * Reads the whole content stream and wraps any failure in IOException. In finally, it passes
	 * the object to the shared streamCloser, or closes it directly if there is none, whether or
	 * not the read worked.
	 */
	private byte[] readObjectBytes(OSSObject object) throws IOException {
		byte[] result = null;
    
		try {
			result = StreamUtil.readBytesFromStream(object.getObjectContent());
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
				if (object != null) {
					if (streamCloser != null) {
						streamCloser.close(object);
					} else {
						object.close();
					}
			}
		}
		return result;
	}
	
	protected void printKeys(String bucketName) {
		 
			ObjectListing objectListing;

			ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucketName);
			// Pages through the listing, carrying the next marker into the request until the
			// service reports no truncation.
			do {
				objectListing = this.client.listObjects(listObjectsRequest);
				for (OSSObjectSummary objectSummary : objectListing.getObjectSummaries()) {
					System.out.println(lookupStrings[2] + objectSummary.getKey() + lookupStrings[4]
							+ lookupStrings[3] + objectSummary.getSize() + ""); 
				}
				listObjectsRequest.setMarker(objectListing.getNextMarker());
			} while (objectListing.isTruncated());
		 
	}

	 
	@Override
	public void close() throws IOException {
		 
	}
	
	/**
	 * Empties both static caches, so later reads fetch prefixes again and later opens build new
	 * clients.
	 */
	public static void clearAllCache() {
		if(byteCache!=null) byteCache.invalidateAll();
		if(clientCache!=null) clientCache.clear();
	} 

	 
	@Override
	public void clearCache() {
		clearAllCache();		
	}
	
	 

	static {
	 // Runs once at class load: each character of each entry is XORed with a key chosen by its
	 // position modulo 5, and the interned results become lookupStrings.
	 String[] encoded = {"\051\154\125\037\006\156\067", "\056\153\122\052\122\045\150\116\006\122\065", "", "", ""};
	 String[] decoded = new String[encoded.length];

	for (int number = 0; number < encoded.length; number++) {
	   // 解码
	   char[] enc = encoded[number].toCharArray();
	   for (int i=0;i<enc.length;i++) {
	       // 异或
	       int k;
	       switch(i%5) {
	       case 0:
	           k=0x41;
	           break;
	       case 1:
	           k=0x18;
	           break;
	       case 2:
	           k=0x21;
	           break;
	       case 3:
	           k=0x6f;
	           break;
	       default:
	           k=0x3c;
	       }
	       enc[i] = (char)(enc[i]^k);
	   }
	   decoded[number] = new String(enc).intern();
	}
	 
  
	        lookupStrings = decoded;
	    }

 
}
