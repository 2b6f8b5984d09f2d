package com.esri.arcgis.discovery.admin.services;

import java.io.File;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

/**
 * Takes a service through the steps of its life (added, renamed, started, stopped, removed) with the configuration
 * factory of its type. The configuration factories are the engine's (ArcObjects, not part of this program): without
 * them a service passes each step unchanged, and a data source is valid when its path exists.
 */
public class ConfigFactoryProcessorImpl
{
	public void shutdown()
	{
	}

	public void validateDatasource(String provider, String workspaceType, DataItemValidationResult outResult)
	{
		outResult.putIsValid(outResult.getDataPath() != null && new File(outResult.getDataPath()).exists());
	}

	public Service onAdd(String folderName, Service service)
	{
		return service;
	}

	public void onStart(String folderName, Service service)
	{
	}

	public Service onRename(String folderName, Service service)
	{
		return service;
	}

	public void onRemove(String folderName, Service service)
	{
	}

	public void beforeStart(String folderName, Service service)
	{
	}

	public void beforeStop(String folderName, Service service)
	{
	}

	public void onStop(String folderName, Service service)
	{
	}

	/** Checks the processor: without configuration factories there is nothing to check. */
	public void test()
	{
	}
}
