/*
 * Makes one more backup attempt for its KmzBackupTask, returning TRUE on success and FALSE instead
 * of throwing on any exception.
 */
package com.esri.arcgis.discovery.admin.kml;

import java.util.concurrent.Callable;

class RetryBackupTask implements Callable<Boolean> {
	final KmzBackupTask task;
	
	RetryBackupTask(KmzBackupTask task) {
		this.task= task;
	}

	@Override
	public Boolean call() throws Exception {
		try {
				task.owner.store.putKmzBackup(task.kmzItemName,  task.pathToKmz);
				return(Boolean.TRUE);
		}catch(Exception exp) {
			return(Boolean.FALSE);
		}
	}

}
