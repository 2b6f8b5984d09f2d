package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the submitted jobs of a service in a folder: one file a job, named by the job's id, holding the properties
 * of the submitting request as JSON (or nothing). The oldest are taken first; a taken job's file is deleted.
 */
public class DirJobScanner implements Job.IJobScanner
{
	private final File dir;

	public DirJobScanner(File dir)
	{
		this.dir = dir;
	}

	public boolean pluckJobsAndPutIntoExecutorQueue(LinkedBlockingQueue<Job> jobQueue, AtomicInteger freeSlots) throws Exception
	{
		File[] files = dir.listFiles(File::isFile);
		if (files == null)
			return false;
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		boolean queued = false;
		for (File file : files)
		{
			if (jobQueue.size() >= freeSlots.get())
				break;
			String text = FileUtil.readFileAsString(file.getPath());
			if (!file.delete())
				continue;
			jobQueue.put(new Job(file.getName(), text.trim().isEmpty() ? null : new JSONObject(text)));
			queued = true;
		}
		return queued;
	}
}
