package com.esri.arcgis.discovery.cache;

/**
 * Where a tile file is stored, and the provider whose entry of the cloud storage
 * regions file gives its endpoint.
 */
public enum CacheRandomAccessFileType {
	FILE(null),
	AMAZON_S3(AccessCredentials.Provider.AMAZON),
	HUAWEI_S3(AccessCredentials.Provider.HUAWEI),
	AZURE_BLOB(null),
	ALIBABA_OSS(AccessCredentials.Provider.ALIBABA);

	private final AccessCredentials.Provider provider;

	private CacheRandomAccessFileType(AccessCredentials.Provider provider) {
		this.provider = provider;
	}

	public String getProviderNameInRegionsFile() {
		return provider == null ? null : provider.getProviderNameInRegionsFile();
	}
}
