/*
 * Backs up one KMZ file by calling putKmzBackup, reading the store and logger fields of its owner
 * directly. If the first attempt throws, it hands a RetryBackupTask to CallableUtil.retryUntil and
 * logs the outcome. call never rethrows and always returns null, so a failed backup shows up only
 * in the log.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.CallableUtil;

import java.util.concurrent.Callable;

class KmzBackupTask implements Callable<Object> {
	/**
	 * Masked message parts for the debug and retry text, unmasked by this class's own decode with
	 * its own key cycle.
	 */
	private static final String[] STRINGS= { decode(""), decode(""), decode(""), decode("") };
	final KmlContentManager owner;
	final String pathToKmz;
	final String kmzItemName;

	KmzBackupTask(KmlContentManager owner, final String pathToKmz, final String kmzItemName) {
		this.owner= owner;
		this.pathToKmz= pathToKmz;
		this.kmzItemName= kmzItemName;
	}
	
	/**
	 * Reverses the XOR masking applied to the string literals.
	 */
	private static String decode(final String masked) {
		char[] chars= masked.toCharArray();
		int pos= 0;
		while(pos < chars.length) {
			int key;
			switch(pos % 5) {
				case 0:
					key= 59;
					break;
				case 1:
					key= 10;
					break;
				case 2:
					key= 106;
					break;
				case 3:
					key= 59;
					break;
				default:
					key= 83;
					break;
			}
			chars[pos]= (char)(chars[pos] ^ key);
			pos++;
		}
		return(new String(chars).intern());
	}
	
	@Override
	public Object call() throws Exception {
		 try {
			 owner.logger.debug(STRINGS[0] + pathToKmz + STRINGS[1]);
			 owner.store.putKmzBackup(kmzItemName, pathToKmz);
			 owner.logger.log(Level.VERBOSE, AgsadminLogCode.KMZ_BACKUP_SUCCESS.params(pathToKmz), new String[]{});
		 } catch(Exception exp) {
			 owner.logger.debug(exp);
			 owner.logger.log(Level.WARNING, AgsadminLogCode.KMZ_BACKUP_FAILED_RETRYING.params(pathToKmz), new String[]{});			 
			 try {
				 // The retry message is built from the last and third strings around the path. Any
				 // exception from retryUntil is logged as severe and swallowed.
				 CallableUtil.retryUntil(10,1000,STRINGS[3] + pathToKmz + STRINGS[2], new RetryBackupTask(this));
				 owner.logger.log(Level.WARNING, AgsadminLogCode.KMZ_BACKUP_SUCCESS_AFTER_RETRIES.params(pathToKmz), new String[]{});
				 
			 }catch(Exception anotherExp) {
				 owner.logger.debug(anotherExp);
				 owner.logger.log(Level.SEVERE, AgsadminLogCode.KMZ_BACKUP_FAILED_AFTER_RETRIES.params(pathToKmz), new String[]{});
				 
			 }
		 }
		 // Null on every path, so callers learn nothing about success from the return value.
		 return null;
	}
}
