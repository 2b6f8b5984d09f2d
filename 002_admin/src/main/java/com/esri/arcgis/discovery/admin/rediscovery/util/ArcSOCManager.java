package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * The ArcSOC processes of this machine: the processes of the isolated server contexts, each of which keeps its pid
 * file in the pids folder while it runs.
 */
public class ArcSOCManager
{
	/**
	 * Ends the ArcSOC processes, forcibly those that have not ended within the time, and deletes their pid files.
	 */
	public void killArcSOCProcesses(int timeoutSeconds) throws Exception
	{
		// Null when the pids folder is missing or unreadable; there is then nothing to end.
		File[] pidFiles = new File(PathFinder.getPidsDir(false)).listFiles();
		if (pidFiles == null)
			return;
		List<ProcessHandle> socs = new ArrayList<ProcessHandle>();
		for (File pidFile : pidFiles)
		{
			Optional<ProcessHandle> process;
			try
			{
				// Only names that are a number, optionally followed by ".pid", are taken. Any
				// other file is skipped and kept.
				process = ProcessHandle.of(Long.parseLong(pidFile.getName().replaceFirst("\\.pid$", "")));
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			// This process is never ended, and its own pid file is kept.
			if (process.isPresent() && process.get().pid() == ProcessHandle.current().pid())
				continue;
			// a process started after its pid file was written has reused the pid and is not the ArcSOC
			if (process.isPresent() && !process.get().info().startInstant()
					.map(start -> start.isAfter(Instant.ofEpochMilli(pidFile.lastModified()))).orElse(false))
			{
				socs.add(process.get());
				process.get().destroy();
			}
			// The pid file goes even when its process has already ended or the pid was reused.
			pidFile.delete();
		}
		// One deadline covers all processes, so the whole wait is at most timeoutSeconds, not that
		// much per process.
		long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
		for (ProcessHandle soc : socs)
		{
			try
			{
				// Once the deadline has passed the wait is 0, so a process still running is at
				// once ended forcibly.
				soc.onExit().get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			}
			catch (Exception e)
			{
				soc.destroyForcibly();
			}
		}
	}
}
