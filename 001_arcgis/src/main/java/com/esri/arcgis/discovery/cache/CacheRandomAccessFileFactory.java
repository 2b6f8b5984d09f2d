package com.esri.arcgis.discovery.cache;

//create the connection to the tile file using the factory
//the following types of files are supported: 
//		1. local disk file
//		2. Amazon S3 bucket object
//		3. Azure Blob object
//		4. Alibaba OSS object
//		5. Huawei S3 object
public class CacheRandomAccessFileFactory {
	
	private CacheRandomAccessFileType fileType=null;
	private AccessCredentials credentials=null;
	
	//the file type of the target tile file and the credentials used to access it
	public CacheRandomAccessFileFactory(CacheRandomAccessFileType fileType,AccessCredentials credentials) {
		this.fileType=fileType;
		this.credentials=credentials;
	}
	
	 
	public CacheRandomAccessFile connect(String path) {
		CacheRandomAccessFile file = null;
		switch (fileType) {
		//Amazon S3 bucket object
		case AMAZON_S3: 
			file= new CacheRandomAccessS3File(); 
			break;
		//Huawei S3 object
		case HUAWEI_S3: 
			file= new CacheRandomAccessS3File(); 
			break;
		//Azure blob object
		case AZURE_BLOB:
			file = new CacheRandomAccessAzureBlob();
			break;
		//Alibaba OSS object
		case ALIBABA_OSS:
			file = new CacheRandomAccessOSSFile();
			break;
		//File on disk
		case FILE:
			file= new CacheRandomAccessDiskFile();
			break; 
			default:
				file= new CacheRandomAccessDiskFile();
		}
		file.open(path, credentials, fileType);
		return file;
	}
	
	//the program has a cache mechanism , the method can clear it
	public static void clearAllCache() {
		CacheRandomAccessAzureBlob.clearAllCache();
		CacheRandomAccessOSSFile.clearAllCache();
		CacheRandomAccessS3File.clearAllCache();
		CacheRandomAccessDiskFile.clearAllCache(); 
	}
}
