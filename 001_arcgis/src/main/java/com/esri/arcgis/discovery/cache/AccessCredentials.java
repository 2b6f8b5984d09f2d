package com.esri.arcgis.discovery.cache;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

/**
 * The credentials and the region used to reach a tile cache in cloud storage.<br>
 * {@link #toString()} tells one set of credentials from another: the cloud files
 * share their clients by it.
 */
public class AccessCredentials {

	public enum CredentialType {
		ACCESS_KEY, IAM_ROLE
	}

	public enum Provider {
		AMAZON("Amazon"), ALIBABA("Alibaba"), HUAWEI("Huawei");

		private final String providerNameInRegionsFile;

		private Provider(String providerNameInRegionsFile) {
			this.providerNameInRegionsFile = providerNameInRegionsFile;
		}

		public String getProviderNameInRegionsFile() {
			return providerNameInRegionsFile;
		}

		public static Provider fromStringIgnoreCase(String name) {
			for (Provider provider : values()) {
				if (provider.providerNameInRegionsFile.equalsIgnoreCase(name)) {
					return provider;
				}
			}
			return null;
		}
	}

	private CredentialType credentialType;
	private String username;
	private String password;
	private String regionString;
	private String cloudStorageRegionsFilePath;
	private String azureConnectionString;

	/** Access key credentials (access key id and secret key). */
	public AccessCredentials(String username, String password, String regionString, String cloudStorageRegionsFilePath) {
		this.credentialType = CredentialType.ACCESS_KEY;
		this.username = username;
		this.password = password;
		this.regionString = regionString;
		this.cloudStorageRegionsFilePath = cloudStorageRegionsFilePath;
	}

	/** Credentials of the machine's role, found by the provider's SDK. */
	public AccessCredentials(String regionString, String cloudStorageRegionsFilePath) {
		this.credentialType = CredentialType.IAM_ROLE;
		this.regionString = regionString;
		this.cloudStorageRegionsFilePath = cloudStorageRegionsFilePath;
	}

	/** Azure storage account connection string (it holds the account key). */
	public AccessCredentials(String azureConnectionString) {
		this.credentialType = CredentialType.ACCESS_KEY;
		this.azureConnectionString = azureConnectionString;
	}

	public CredentialType getCredentialType() {
		return credentialType;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getRegionString() {
		return regionString;
	}

	public boolean isRegionSet() {
		return regionString != null && !regionString.isEmpty();
	}

	public Region getRegion() {
		return Region.getRegion(Regions.fromName(regionString));
	}

	public String getCloudStorageRegionsFilePath() {
		return cloudStorageRegionsFilePath;
	}

	public String getAzureConnectionString() {
		return azureConnectionString;
	}

	@Override
	public String toString() {
		return credentialType + ":" + username + ":" + password + ":" + regionString + ":"
				+ cloudStorageRegionsFilePath + ":" + azureConnectionString;
	}
}
