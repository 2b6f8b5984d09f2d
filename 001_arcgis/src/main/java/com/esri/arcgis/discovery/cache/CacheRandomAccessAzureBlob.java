/*
 * Reads an Azure blob as a random-access tile source. open parses the connection string from the
 * credentials into a blob client and splits the path into a container and a blob name. Every later
 * call builds fresh container and blob references from those two fields. Ranged and whole reads
 * download bytes into arrays, while lastModified and exists ask the service and give -1 or false
 * when the call fails. open must run before any other method, since blobClient stays null until
 * then.
 */
package com.esri.arcgis.discovery.cache;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CacheRandomAccessAzureBlob implements CacheRandomAccessFile {

	private String containerName;
	private String blobName;
	private long cachedLastModified= -1l;
	private CacheRandomAccessFileType fileType = CacheRandomAccessFileType.AZURE_BLOB;
	private CloudBlobClient blobClient=null;
	
	public CacheRandomAccessAzureBlob() {
		 
	}

	public void open(String filePath, AccessCredentials credential, CacheRandomAccessFileType type) {
		fileType = type;
		try {
			
			CloudStorageAccount storageAccount = CloudStorageAccount
					.parse(credential.getAzureConnectionString());
			blobClient = storageAccount.createCloudBlobClient();

			// Strips one leading slash, then splits at the first platform separator. For example,
			// on a Unix host "/tiles/L00/a.bundle" gives container "tiles" and blob
			// "L00/a.bundle", with any backslashes in the blob part turned into forward slashes.
			if(filePath.startsWith("/") || filePath.startsWith("\\")) {
				filePath = filePath.substring(1);
			}
			int indx = filePath.indexOf(File.separator);
			containerName = filePath.substring(0, indx);
			blobName = filePath.substring(indx + 1).replace( "\\", "/");
			cachedLastModified=-1l;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	public byte[] read(long startPos, long endPos) throws IOException {
		// endPos is exclusive, so read(100, 200) allocates and downloads 100 bytes starting at
		// offset 100. The length is cast to int, so a range must fit in an int.
		byte[] content = new byte[(int)(endPos - startPos)];
		try {
			CloudBlobContainer container = blobClient.getContainerReference(containerName);
			
			CloudBlockBlob blob = container.getBlockBlobReference(blobName);			
			blob.downloadRangeToByteArray(startPos, (endPos-startPos), content, 0);
					
		} catch (Exception e) {
			throw new IOException(e.getLocalizedMessage());   
		}
		return content;
	}

	public byte[] read() throws IOException {		
		try {
			CloudBlobContainer container = blobClient.getContainerReference(containerName);			
			CloudBlockBlob blob = container.getBlockBlobReference(blobName);
			byte[] content = null;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			blob.download(os);
			content = os.toByteArray();	
			return content;		
		} catch (Exception e) {
			throw new IOException(e.getLocalizedMessage());   
		}		
	}

	public long lastModified() throws IOException {
		try {
			CloudBlobContainer container = blobClient.getContainerReference(containerName);			
			CloudBlockBlob blob = container.getBlockBlobReference(blobName);
			blob.downloadAttributes();
			return blob.getProperties().getLastModified().getTime();
		} catch (Exception e) {
		}
		// Reached only when fetching attributes or reading the property throws, so callers get -1
		// instead of an exception.
		return -1l;
	}

	public boolean exists() throws IOException {
		try {
			CloudBlobContainer container = blobClient.getContainerReference(containerName);
			CloudBlockBlob blob = container.getBlockBlobReference(blobName);						
			if(blob.exists()){
				return true;
			}else{
				return false;
			}					
		} catch (Exception e) {
		}
		// Any failure while checking is reported as the blob not existing.
		return false;
		
	}

	public void printKeys(String containerName) throws Exception {		
	    for(ListBlobItem item : blobClient.getContainerReference(containerName).listBlobs())
	    {
	        if (item instanceof CloudBlob)
	        {
	            CloudBlob blob = (CloudBlob)item;
	            System.out.println(blob.getName());
	        }
	    }
	}
	
	@Override
	public void close() throws IOException {
		
	}
	
	/**
	 * Has nothing to clear; it exists so the factory can clear every provider the same way.
	 */
	public static void clearAllCache() {
		 
	} 

	@Override
	public void clearCache() {
		clearAllCache();		
	}
	 
}
